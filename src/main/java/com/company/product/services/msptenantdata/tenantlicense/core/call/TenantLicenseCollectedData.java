/*
 * Holds one tenant's license snapshot as a single collected record. It stores counts of consumed
 * and allocated units per workload kind, along with the license type and limit mode. Lombok
 * generates a getter and a chaining setter for each field. A producer can fill the record in one
 * expression, and consumers read the values back field by field.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSingle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * With chain = true each generated setter returns this rather than void, so calls such as
 * setUsedVms(3).setAllocated(10) can be strung together.
 */
@Setter
@Getter
@Accessors(chain = true)

public class TenantLicenseCollectedData implements TenantDataCollectedSingle {

    /**
     * Every count is a boxed Integer or Long, so a field that is never set stays null rather than
     * zero, and callers must check for null before using it in arithmetic.
     */
    private Integer usedWorkloads;
    private Integer allocatedWorkloads;

    private Integer usedMicrosoft365Users;
    private Integer allocatedMicrosoft365Users;

    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedEC2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Integer usedOracleDatabases;
    /**
     * NAS sizes use Long, unlike the Integer counts, so totals above 2147483647 fit without
     * overflow.
     */
    private Long usedTotalNasSize;

    private Integer usedSocketsForRtr;
    private Integer usedVmsForRtr;

    private Integer usedVmsForMonitoring;
    private Integer usedSocketsForMonitoring;

    private Long usedTotalNasSizeSubscription;

    private Integer allocated;
    private Integer allocatedProtectedVms;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOracleDatabases;
    private Integer allocatedMonitoring;
    private Long allocatedTotalNasSize;

    private Integer allocatedWorkloadsForRtr;
    private Integer allocatedProtectedVmsForRtr;

    private Long allocatedTotalNasSizeSubscription;

    /**
     * Both enums come from LicensingConstants and, like the counts, stay null until set.
     */
    private LicensingConstants.TYPE licenseType;
    private LicensingConstants.LIMIT_MODE limitMode;

    @Override
    public String toString() {
        // Plain string concatenation prints a null field as the word null, for example
        // usedVms=null.
        return "TenantLicenseCollectedData{" +
                "usedWorkloads=" + usedWorkloads +
                ", allocatedWorkloads=" + allocatedWorkloads +
                ", usedMicrosoft365Users=" + usedMicrosoft365Users +
                ", allocatedMicrosoft365Users=" + allocatedMicrosoft365Users +
                ", usedSockets=" + usedSockets +
                ", usedVms=" + usedVms +
                ", usedEC2Instances=" + usedEC2Instances +
                ", usedPhysicalServers=" + usedPhysicalServers +
                ", usedPhysicalWorkstations=" + usedPhysicalWorkstations +
                ", usedOracleDatabases=" + usedOracleDatabases +
                ", usedTotalNasSize=" + usedTotalNasSize +
                ", usedSocketsForRtr=" + usedSocketsForRtr +
                ", usedVmsForRtr=" + usedVmsForRtr +
                ", usedVmsForMonitoring=" + usedVmsForMonitoring +
                ", usedSocketsForMonitoring=" + usedSocketsForMonitoring +
                ", allocated=" + allocated +
                ", allocatedProtectedVms=" + allocatedProtectedVms +
                ", allocatedEc2Instances=" + allocatedEc2Instances +
                ", allocatedPhysicalServers=" + allocatedPhysicalServers +
                ", allocatedPhysicalWorkstations=" + allocatedPhysicalWorkstations +
                ", allocatedOracleDatabases=" + allocatedOracleDatabases +
                ", allocatedMonitoring=" + allocatedMonitoring +
                ", allocatedTotalNasSize=" + allocatedTotalNasSize +
                ", allocatedWorkloadsForRtr=" + allocatedWorkloadsForRtr +
                ", allocatedProtectedVmsForRtr=" + allocatedProtectedVmsForRtr +
                ", licenseType=" + licenseType +
                ", limitMode=" + limitMode +
                '}';
    }
}
