/*
 * Carries the outcome of a limited-item usage check: per-category collections of licensed units
 * found in use, plus three limit states from LicensingJobStatus. Both constructors end in the
 * eleven-argument one, which assigns every field directly, and callers read the values through the
 * accessors Lombok generates.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok adds getters, setters, equals, hashCode and toString over all eleven fields; because
 * explicit constructors are declared, there is no no-argument constructor.
 */
@Data
@Accessors(chain = true)
public class CheckLimitedItemUsageResponse {

    private Collection<JobHostInfo> hostList;
    private Collection<LicensedUnitIdentifier> vmList;
    private Collection<LicensedUnitIdentifier> ec2InstanceList;
    private Collection<LicensedUnitIdentifier> physicalServerList;
    private Collection<LicensedUnitIdentifier> physicalWorkstationList;
    private Collection<LicensedUnitIdentifier> office365UserList;
    private Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
    private Collection<UsedNasInfo> nasList;
    private LicensingJobStatus.LIMIT_STATE socketState;
    private LicensingJobStatus.LIMIT_STATE vmState;
    /**
     * Null when the ten-argument constructor was used.
     */
    private LicensingJobStatus.LIMIT_STATE protectedVmState;


    /**
     * Shorter form for callers that have no protected-VM state to report.
     */
    public CheckLimitedItemUsageResponse(
            final Collection<JobHostInfo> hostList,
            final Collection<LicensedUnitIdentifier> vmList,
            final Collection<LicensedUnitIdentifier> ec2InstanceList,
            final Collection<LicensedUnitIdentifier> physicalServerList,
            final Collection<LicensedUnitIdentifier> physicalWorkstationList,
            final Collection<LicensedUnitIdentifier> office365UserList,
            final Collection<LicensedUnitIdentifier> oracleDatabaseServerList,
            final Collection<UsedNasInfo> fileShareList,
            final LicensingJobStatus.LIMIT_STATE socketState,
            final LicensingJobStatus.LIMIT_STATE vmState) {
        // Delegates with a null last argument, so protectedVmState stays null until its setter is
        // called.
        this(hostList, vmList, ec2InstanceList, physicalServerList, physicalWorkstationList,
             office365UserList, oracleDatabaseServerList, fileShareList, socketState, vmState, null);
    }

    public CheckLimitedItemUsageResponse(
            final Collection<JobHostInfo> hostList,
            final Collection<LicensedUnitIdentifier> vmList,
            final Collection<LicensedUnitIdentifier> ec2InstanceList,
            final Collection<LicensedUnitIdentifier> physicalServerList,
            final Collection<LicensedUnitIdentifier> physicalWorkstationList,
            final Collection<LicensedUnitIdentifier> office365UserList,
            final Collection<LicensedUnitIdentifier> oracleDatabaseServerList,
            final Collection<UsedNasInfo> nasList,
            final LicensingJobStatus.LIMIT_STATE socketState,
            final LicensingJobStatus.LIMIT_STATE vmState,
            final LicensingJobStatus.LIMIT_STATE protectedVmState) {
        // Each collection is kept as the same reference passed in, so later changes the caller
        // makes to it also show through this response.
        this.hostList = hostList;
        this.vmList = vmList;
        this.ec2InstanceList = ec2InstanceList;
        this.physicalServerList = physicalServerList;
        this.physicalWorkstationList = physicalWorkstationList;
        this.office365UserList = office365UserList;
        this.oracleDatabaseServerList = oracleDatabaseServerList;
        // The ten-argument constructor passes its fileShareList argument into this slot, so
        // file-share usage is stored and read as nasList.
        this.nasList = nasList;
        this.socketState = socketState;
        this.vmState = vmState;
        this.protectedVmState = protectedVmState;
    }

}
