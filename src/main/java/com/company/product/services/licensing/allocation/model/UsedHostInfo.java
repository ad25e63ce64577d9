/*
 * Record of a licensed host's identifier, socket count and last update time, stored as a
 * SupportData host-map value.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import org.joda.time.DateTime;

public record UsedHostInfo( LicensedUnitIdentifier identifier,
	int socketCount,
	DateTime lastUpdate ) {

}
