/*
 * Immutable value holder listing resources in use as string collections and string-to-integer
 * maps, with separate groups for the Rtr and Monitoring variants.
 */
package com.company.product.services.licensing.core.call;

import java.util.Collection;
import java.util.Map;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ResourceUsageDetailsResponse {
    Collection<String> usedHosts;
    Collection<String> usedTenantHosts;
    Collection<String> usedVms;
    Collection<String> usedEc2Instances;
    Collection<String> usedPhysicalServers;
    Collection<String> usedPhysicalWorkstations;
    Collection<String> usedOffice365Users;
    Collection<String> usedOracleDatabases;
    Collection<String> usedTotalNasSize;
    Map<String, Integer> usedHostsTotalInfo;
    Collection<String> usedHostsForRtr;
    Collection<String> usedTenantHostsForRtr;
    Collection<String> usedVmsForRtr;
    Map<String, Integer> usedHostsTotalInfoForRtr;
    Collection<String> usedHostsForMonitoring;
    Collection<String> usedTenantHostsForMonitoring;
    Collection<String> usedVmsForMonitoring;
    Map<String, Integer> usedHostsTotalInfoForMonitoring;
}
