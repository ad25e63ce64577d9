/*
 * Carries a tenant's used and allocated licence units for each kind of workload, with the licence
 * type and limit mode. Every figure is a boxed type, so any of them may be null. Lombok @Data
 * generates the getters, setters, equals, hashCode and toString, and @Accessors(chain = true)
 * makes each setter return this, so a whole instance can be filled in one chained expression.
 */
package com.company.product.api.services.msptenantdata.tenantlicense.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The licence usage and allocation of a tenant as it travels to the MSP console.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantLicenseInfo {

    private Integer usedWorkloads;
    private Integer allocatedWorkloads;
    private Integer usedMicrosoft365Users;
    /**
     * The used count is named for Microsoft 365 and the allocated count for Office 365; they stand
     * as named.
     */
    private Integer allocatedOffice365Users;
    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedEC2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Integer usedOracleDatabases;
    /**
     * The NAS sizes are Long while the other counts are Integer, so sizes beyond the int range
     * still fit.
     */
    private Long usedTotalNasSize;
    private Integer usedSocketsForRtr;
    private Integer usedVmsForRtr;
    private Integer usedVmsForMonitoring;
    private Integer usedSocketsForMonitoring;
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
    /**
     * Both enums come from LicensingConstants, where their constants are defined.
     */
    private LicensingConstants.TYPE licenseType;
    private LicensingConstants.LIMIT_MODE limitMode;
}
