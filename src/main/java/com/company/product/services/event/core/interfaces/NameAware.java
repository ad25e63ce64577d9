package com.company.product.services.event.core.interfaces;

/**
 * An event whose stored name is chosen per instance instead of the EventObject id.
 */
public interface NameAware {

	String getName();

	void setName(String name);
}
