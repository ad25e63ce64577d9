package com.company.product.services.msptenantdata.core.integration;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;

/**
 * One collector of tenant data for the MSP console: it reads its data from a local tenant
 * directly or from a remote tenant over its connection, and stores what was read.
 */
public interface CollectTenantDataOperationIntegration {

    TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request);

    TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request);

    TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request);
}
