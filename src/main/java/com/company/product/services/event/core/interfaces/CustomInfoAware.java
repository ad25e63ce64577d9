package com.company.product.services.event.core.interfaces;

/**
 * An event that carries extra data of its own (serialized), stored with the event.
 */
public interface CustomInfoAware {

	byte[] getCustomInfo();

	void setCustomInfo(byte[] customInfo);
}
