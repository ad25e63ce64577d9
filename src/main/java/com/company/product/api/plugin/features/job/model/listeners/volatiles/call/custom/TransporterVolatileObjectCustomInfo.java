/*
 * Pairs the transporter host with the pending request string, as custom info that a creation
 * report can carry.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Custom info of a request pending on a transporter.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TransporterVolatileObjectCustomInfo {

	private TransporterHostInfo transporterHostInfo;

	/**
	 * Kept as an opaque string; nothing here parses it.
	 */
	private String request;

	/**
	 * Sets both fields; either may be null.
	 */
	public TransporterVolatileObjectCustomInfo(final TransporterHostInfo transporterHostInfo, final String request) {
		this.transporterHostInfo = transporterHostInfo;
		this.request = request;
	}
}
