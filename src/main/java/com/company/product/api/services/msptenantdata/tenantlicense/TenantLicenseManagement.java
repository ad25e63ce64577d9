package com.company.product.api.services.msptenantdata.tenantlicense;

import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;

/**
 * What a (remote) tenant answers when the MSP console collects its licence usage.
 */
public interface TenantLicenseManagement {

    CollectTenantLicenseDataResponse collectTenantLicenseData() throws Exception;
}
