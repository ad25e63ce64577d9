/*
 * Passes the units a job or a monitored tenant uses on to the licensed units management service,
 * one add call per unit kind. addJobResourceUsage picks the branch from the request's hypervisor
 * type. Physical machines are first split into servers and workstations by their unit type. Null
 * item and NAS lists become empty lists before any call. A null host list skips the host call
 * instead.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The unit kinds of each hypervisor type: EC2 instances for AWS, servers and workstations for
 * physical machines, users for Office 365, databases for Oracle, NAS sizes for NAS shares, and
 * hosts (sockets) with their VMs for the virtualisation platforms.
 */
@Component
public class DefaultResourceUsageInfoManagementIntegration implements ResourceUsageInfoManagementIntegration {

    /**
     * The licensed unit type a physical workstation carries; every other physical machine counts
     * as a server.
     */
    static final String PHYSICAL_WORKSTATION_TYPE = "WORKSTATION";

    @Autowired
    @Lazy
    private LicensedUnitsManagementService licensedUnitsManagementService;

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        Long jobId = request.getJobId();
        Collection<LicensedUnitIdentifier> items = orEmpty(request.getUsedItems());
        // A request without a hypervisor type is handled as NONE. NONE matches none of the named
        // cases, so it lands in the default host-and-VM branch.
        switch (request.getHvType() == null ? com.company.product.constants.CommonConstants.HvType.NONE : request.getHvType()) {
            case AWS:
            // AZURE falls through to the AWS case, so its items are also recorded as EC2 instance
            // usage.
            case AZURE:
                licensedUnitsManagementService.addEc2InstanceUsage(jobId, items);
                break;
            case PHYSICAL: {
                List<LicensedUnitIdentifier> servers = new ArrayList<>();
                List<LicensedUnitIdentifier> workstations = new ArrayList<>();
                // The match ignores case: "workstation" and "WORKSTATION" both go to workstations.
                // A null or any other unit type counts as a server.
                for (LicensedUnitIdentifier item : items) {
                    (PHYSICAL_WORKSTATION_TYPE.equalsIgnoreCase(item.getType()) ? workstations : servers).add(item);
                }
                // Both calls are made even when a list is empty; a job with only servers still
                // passes an empty workstation list.
                licensedUnitsManagementService.addPhysicalServerUsage(jobId, servers);
                licensedUnitsManagementService.addPhysicalWorkstationUsage(jobId, workstations);
                break;
            }
            case OFFICE365:
                licensedUnitsManagementService.addOffice365UserUsage(jobId, items);
                break;
            case ORACLERMAN:
                licensedUnitsManagementService.addOracleDatabaseUsage(jobId, items);
                break;
            case NAS:
                licensedUnitsManagementService.addNasUsage(jobId, request.getUsedNasInfo() == null ? Collections.emptyList() : request.getUsedNasInfo());
                break;
            default:
                // Hosts are recorded only when the request carries them. VM usage is always
                // recorded, with an empty list when the items are null.
                if (request.getUsedHosts() != null) {
                    licensedUnitsManagementService.addHostUsage(jobId, request.getUsedHosts(), request.getJobType());
                }
                licensedUnitsManagementService.addSharedVmUsage(jobId, items, request.getJobType());
                break;
        }
    }

    @Override
    public void addMonitoringResourceUsage(AddMonitoringStateRequest request) {
        // Same rule as for jobs: the host call only for a non-null host list, the VM items call
        // every time.
        if (request.getUsedHosts() != null) {
            licensedUnitsManagementService.addMonitoringHostUsage(request.getTenantId(), request.getUsedHosts());
        }
        licensedUnitsManagementService.addMonitoredVmItemsUsage(request.getTenantId(), orEmpty(request.getUsedVmItems()));
    }

    /**
     * Shared null guard. The empty collection it returns is immutable.
     */
    private static Collection<LicensedUnitIdentifier> orEmpty(Collection<LicensedUnitIdentifier> items) {
        return items == null ? Collections.emptyList() : items;
    }
}
