package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.annotations.N;

/**
 * Base of the per-hypervisor volatile object infos: the proxy transporter the object was created
 * through.
 */
public abstract class AbstractVolatileObjectInfo implements VolatileObjectInfo {

	@N
	private String transporterHostProxyInfoVid;

	@Override
	public String getTransporterHostProxyInfoVid() {
		return transporterHostProxyInfoVid;
	}

	public AbstractVolatileObjectInfo setTransporterHostProxyInfoVid(@N String transporterHostProxyInfoVid) {
		this.transporterHostProxyInfoVid = transporterHostProxyInfoVid;
		return this;
	}

	@Override
	public String toString() {
		return "AbstractVolatileObjectInfo{transporterHostProxyInfoVid='" + transporterHostProxyInfoVid + "'}";
	}
}
