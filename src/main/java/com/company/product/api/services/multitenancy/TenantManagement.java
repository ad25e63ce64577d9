package com.company.product.api.services.multitenancy;

import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * The tenant dashboard and editor (multitenancy mode, master tenant): list, create, change, enable/disable and
 * remove tenants.
 */
public interface TenantManagement {

    ListResponse<TenantDto> getTenants(ListRequest request) throws TenantManagementException;

    TenantDto getTenant(Long id) throws TenantManagementException;

    /**
     * Records the tenant and starts building it (database, users, inventory); it is enabled when that is done.
     */
    TenantDto createTenant(TenantDto tenant) throws TenantManagementException;

    /**
     * Records the changes and starts applying them.
     */
    void updateTenant(TenantDto tenant) throws TenantManagementException;

    void setTenantsEnabled(boolean enable, Long... ids) throws TenantManagementException;

    /**
     * @param destroy also delete the tenants' data
     */
    void removeTenants(boolean destroy, Long... ids) throws TenantManagementException;
}
