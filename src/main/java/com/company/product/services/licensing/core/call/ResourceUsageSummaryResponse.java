/*
 * Immutable value holder of resource usage counts, from which getTotalUsedWorkloads derives one
 * workload total.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingUtils;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class ResourceUsageSummaryResponse {
    int vms;
    int sockets;
    int ec2Instances;
    int physicalServers;
    int physicalWorkstations;
    int office365Users;
    int oracleDatabases;
    int vmsForRtr;
    int socketsForRtr;
    int vmsForMonitoring;
    int socketsForMonitoring;
    long totalNasSize;
    long totalNasSizeSubscription;
    Long nasSizeSubscriptionLimit;

    /**
     * Adds vms, ec2Instances, physicalServers and oracleDatabases directly, then the workstation
     * and NAS amounts converted through LicensingUtils; sockets, office365Users and the Rtr and
     * Monitoring counts are not included.
     */
    public int getTotalUsedWorkloads() {
        return vms + ec2Instances + physicalServers + oracleDatabases +
                LicensingUtils.convertPhysicalWorkstationsToWorkloads(physicalWorkstations).intValue() +
                LicensingUtils.calculatedUsedNasWorkloads(totalNasSize, nasSizeSubscriptionLimit, true).intValue();
    }
}
