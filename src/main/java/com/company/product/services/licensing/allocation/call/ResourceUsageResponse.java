/*
 * Immutable holder of used-resource names as string collections; Lombok @Value makes fields
 * private final with getters and an all-args constructor, while @NonFinal keeps the class open to
 * subclassing.
 */
package com.company.product.services.licensing.allocation.call;

import java.util.Collection;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ResourceUsageResponse {
    Collection<String> usedTenantHosts;
    Collection<String> usedHosts;
    Collection<String> usedVms;
    Collection<String> usedEc2Instances;
    Collection<String> usedPhysicalServers;
    Collection<String> usedPhysicalWorkstations;
    Collection<String> usedOffice365Users;
    Collection<String> usedOracleDatabases;
    /**
     * Even the NAS size is held as a string collection, not a number.
     */
    Collection<String> usedTotalNasSize;

    /**
     * Second group repeats three categories with an Rtr suffix.
     */
    Collection<String> usedTenantHostsForRtr;
    Collection<String> usedHostsForRtr;
    Collection<String> usedVmsForRtr;

    /**
     * Third group repeats them again for monitoring.
     */
    Collection<String> usedTenantHostsForMonitoring;
    Collection<String> usedHostsForMonitoring;
    Collection<String> usedVmsForMonitoring;
}
