package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.annotations.N;

/**
 * What a hypervisor integration needs to remove a volatile object later, stored with it as JSON.
 */
public interface VolatileObjectInfo {

	/**
	 * The vid of the proxy transporter the object was created through, if any.
	 */
	@N
	String getTransporterHostProxyInfoVid();
}
