/*
 * Builds a snapshot of one tenant's license usage next to its allocation. The allocation comes
 * from the licensing service's available resources when multitenancy is off and this is the master
 * tenant, and otherwise from the tenant's allocated units, zero-filled when none exist. Usage
 * comes from the tenant's resource usage summary, from which a total used-workload figure is also
 * derived. collect wraps doCollect so that failures come back as a failed response instead of an
 * exception.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class CollectTenantLicenseDataService {

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    @Autowired private LicensedUnitsManagementService licensedUnitsManagementService;
    @Autowired private LicensingService licensingService;

    /**
     * Never throws: exceptions from doCollect, including the unsupported-mode case in the
     * allocation conversion, become a failed response.
     */
    public TenantDataCollectResponse collect(String tid) {
        try {
            return TenantDataCollectResponse.finish(doCollect(tid));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    /**
     * Public and unguarded, so callers of this method directly must handle its exceptions
     * themselves.
     */
    public TenantLicenseCollectedData doCollect(String tid) {
        TenantLicenseCollectedData data = new TenantLicenseCollectedData();

        // Read once so the same mode drives the allocation conversion and is stored as the
        // snapshot's limit mode.
        LicensingConstants.LIMIT_MODE type = licensingService.getLicensingMode();

        AllocationInfo allocation;
        // Without multitenancy the master tenant takes its allocation from the available resources
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            // The conversion below accepts only VM and SOCKET modes and throws for any other mode.
            ResourceUsageSummaryResponse availableResource = licensingService.getAvailableResource();
            allocation = convertAvailableResourceToAllocationInfo(availableResource, type);
        } else {
            allocation = licensedUnitsManagementService.getAllocatedUnits(tid);
            if (allocation == null) { // a local tenant without allocated units
                // A zero allocation keeps the getters below from dereferencing null and reports
                // every allocated figure as zero.
                allocation = new AllocationInfo(0, 0, 0, 0, 0, 0, 0, 0L, 0, 0, 0, 0L);
            }
        }

        ResourceUsageSummaryResponse usage = licensingService.getResourceUsageSummary(tid);

        int used_vms = usage.getVms();
        int used_ec2Instances = usage.getEc2Instances();
        int used_physicalServers = usage.getPhysicalServers();
        // The stored used-workstation value is the result of
        // LicensingUtils.convertPhysicalWorkstationsToWorkloads, not the raw count, and the same
        // value feeds the total.
        int used_physicalWorkstations = LicensingUtils.convertPhysicalWorkstationsToWorkloads(usage.getPhysicalWorkstations());
        int used_oracleDatabases = usage.getOracleDatabases();
        // Monitoring and RTR usage each add their VM and socket counts into one figure.
        int used_monitoring = usage.getVmsForMonitoring() + usage.getSocketsForMonitoring();
        int used_rtrworkloads = usage.getVmsForRtr() + usage.getSocketsForRtr();
        // Example: vms 10, EC2 2, servers 3, Oracle 1, converted workstations 2, NAS workloads 4,
        // monitoring 5+0, RTR 1+1 gives 29; sockets and Microsoft 365 users are left out, and the
        // NAS workload value is truncated by intValue.
        int used_total = used_vms + used_ec2Instances + used_physicalServers + used_oracleDatabases + used_physicalWorkstations +
                LicensingUtils.calculatedUsedNasWorkloads(usage.getTotalNasSize(), usage.getNasSizeSubscriptionLimit(), false).intValue() + used_monitoring + used_rtrworkloads;

        // Used fields come from the usage summary and allocated fields from the chosen allocation;
        // the license type is read fresh from the licensing service rather than derived from the
        // mode.
        data.setUsedWorkloads(used_total)
                .setUsedMicrosoft365Users(usage.getOffice365Users())
                .setUsedSockets(usage.getSockets())
                .setUsedVms(used_vms)
                .setUsedEC2Instances(used_ec2Instances)
                .setUsedPhysicalServers(used_physicalServers)
                .setUsedPhysicalWorkstations(used_physicalWorkstations)
                .setUsedOracleDatabases(used_oracleDatabases)
                .setUsedTotalNasSize(usage.getTotalNasSize())
                .setUsedTotalNasSizeSubscription(usage.getTotalNasSizeSubscription())
                .setUsedSocketsForRtr(usage.getSocketsForRtr())
                .setUsedVmsForRtr(usage.getVmsForRtr())
                .setUsedVmsForMonitoring(usage.getVmsForMonitoring())
                .setUsedSocketsForMonitoring(usage.getSocketsForMonitoring())
                .setAllocatedWorkloads(allocation.getAllocatedWorkloads())
                .setAllocatedMicrosoft365Users(allocation.getAllocatedOffice365Users())
                .setAllocated(allocation.getAllocated())
                .setAllocatedProtectedVms(allocation.getAllocatedProtectedVms())
                .setAllocatedEc2Instances(allocation.getAllocatedEc2Instances())
                .setAllocatedPhysicalServers(allocation.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstations(allocation.getAllocatedPhysicalWorkstations())
                .setAllocatedOracleDatabases(allocation.getAllocatedOracleDatabases())
                .setAllocatedMonitoring(allocation.getAllocatedWorkloadsForMonitoring())
                .setAllocatedTotalNasSize(allocation.getAllocatedTotalNasSize())
                .setAllocatedTotalNasSizeSubscription(allocation.getAllocatedTotalNasSizeSubscription())
                .setAllocatedWorkloadsForRtr(allocation.getAllocatedWorkloadsForRtr())
                .setAllocatedProtectedVmsForRtr(allocation.getAllocatedProtectedVmsForRtr())
                .setLicenseType(licensingService.getLicenseType())
                .setLimitMode(type)
        ;
        return data;
    }

    /**
     * The mode decides whether VM or socket counts fill the general, RTR and monitoring
     * allocation; every other resource type is copied across regardless of mode.
     */
    private AllocationInfo convertAvailableResourceToAllocationInfo(ResourceUsageSummaryResponse rusr, LicensingConstants.LIMIT_MODE type) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;

        int allocatedEc2Instances = 0;
        int allocatedPhysicalServers = 0;
        int allocatedPhysicalWorkstations = 0;
        int allocatedOffice365Users = 0;
        int allocatedOracleDatabases = 0;
        Long allocatedTotalNasSize = 0L;
        Long allocatedTotalNasSizeSubscription = 0L;

        switch (type) {
            case VM:
                allocatedForRtr = rusr.getVmsForRtr();
                allocatedForMonitoring = rusr.getVmsForMonitoring();
                allocated = rusr.getVms();
                break;
            case SOCKET:
                allocatedForRtr = rusr.getSocketsForRtr();
                allocatedForMonitoring = rusr.getSocketsForMonitoring();
                allocated = rusr.getSockets();
                break;
            default:
                // Reached for any mode other than VM or SOCKET; it propagates through doCollect,
                // and collect turns it into a failed response.
                throw new FeatureNotSupportedException();
        }
        allocatedEc2Instances = rusr.getEc2Instances();
        allocatedPhysicalServers = rusr.getPhysicalServers();
        allocatedPhysicalWorkstations = rusr.getPhysicalWorkstations();
        allocatedOffice365Users = rusr.getOffice365Users();
        allocatedOracleDatabases = rusr.getOracleDatabases();
        allocatedTotalNasSize = rusr.getTotalNasSize();
        allocatedTotalNasSizeSubscription = rusr.getTotalNasSizeSubscription();
        // Arguments are positional, so their order must follow the AllocationInfo constructor; the
        // second and tenth slots are passed 0 rather than a value read from the available
        // resources.
        return new AllocationInfo(allocated,
                0,
                allocatedEc2Instances,
                allocatedPhysicalServers,
                allocatedPhysicalWorkstations,
                allocatedOffice365Users,
                allocatedOracleDatabases,
                allocatedTotalNasSize, allocatedForRtr, 0, allocatedForMonitoring,allocatedTotalNasSizeSubscription);
    }

}
