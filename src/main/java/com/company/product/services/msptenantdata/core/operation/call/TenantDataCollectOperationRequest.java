/*
 * Pairs the description of one tenant data collection with the Operation it runs under, so the two
 * travel together as one unchanging value that is built only through create.
 */
package com.company.product.services.msptenantdata.core.operation.call;

import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.util.operation.model.Operation;

import lombok.Getter;

/**
 * One collection of one tenant's data, under the operation that can stop it.
 */
@Getter
public class TenantDataCollectOperationRequest {

    private final TenantDataCollectInfo tenantDataCollectInfo;
    private final Operation operation;

    /**
     * Private, so callers go through create; neither argument is checked, so either field may hold
     * null.
     */
    private TenantDataCollectOperationRequest(TenantDataCollectInfo tenantDataCollectInfo, Operation operation) {
        this.tenantDataCollectInfo = tenantDataCollectInfo;
        this.operation = operation;
    }

    public static TenantDataCollectOperationRequest create(TenantDataCollectInfo tenantDataCollectInfo, Operation operation) {
        return new TenantDataCollectOperationRequest(tenantDataCollectInfo, operation);
    }
}
