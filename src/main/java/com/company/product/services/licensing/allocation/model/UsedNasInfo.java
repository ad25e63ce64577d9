/*
 * Record of a NAS unit's identifier, a map from job id to the size that job uses, and its last
 * update time.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Map;

import org.joda.time.DateTime;

public record UsedNasInfo( LicensedUnitIdentifier identifier,
	Map<Long, Long> jobIdsUsedSizeMap,
	DateTime lastUpdate ) {

}
