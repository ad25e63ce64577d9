package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import java.math.BigInteger;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The figures of a tenant for the MSP console's tenant list: how many jobs, transporters,
 * repositories and inventory items it has, the open error and warning alarms of each area (and of
 * the tenant as a whole), the activities running, and the storage of its own and of its allocated
 * repositories (total and used) with the count of its own cloud repositories.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectTenantStatisticDataResponse {

    private int jobCount;
    private int jobErrorCount;
    private int jobWarningCount;
    private int transporterCount;
    private int transporterErrorCount;
    private int transporterWarningCount;
    private int repositoryCount;
    private int repositoryErrorCount;
    private int repositoryWarningCount;
    private int inventoryCount;
    private int inventoryErrorCount;
    private int inventoryWarningCount;
    private int otherSourceErrorCount;
    private int otherSourceWarningCount;
    private int tenantErrorCount;
    private int tenantWarningCount;
    private int runningActivityCount;
    private BigInteger totalStorage;
    private BigInteger usedStorage;
    private BigInteger allocatedTotalStorage;
    private BigInteger allocatedUsedStorage;
    private int localCloudRepositoryCount;
}
