/*
 * Wraps one TenantLicenseInfo as the reply a tenant gives when the MSP console collects its
 * licence usage.
 */
package com.company.product.api.services.msptenantdata.tenantlicense.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The licence usage of a tenant.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectTenantLicenseDataResponse {

    /**
     * Null until set, because the no-args constructor leaves it empty.
     */
    private TenantLicenseInfo tenantLicenseInfo;
}
