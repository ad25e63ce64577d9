/*
 * Pairs a host name with whether a transporter reached it and an error text; the three-argument
 * constructor sets all fields.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Whether a host is reachable from a transporter.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class AvailabilityInfo {

	private String host;

	private boolean available;

	private String error;

	public AvailabilityInfo(final String host, final boolean available, final String error) {
		this.host = host;
		this.available = available;
		this.error = error;
	}
}
