package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Assigning a hypervisor's inventory to a tenant, or keeping a tenant's copy up to date, failed.
 */
public class HypervisorTenantDiscoveryIntegrationException extends GenericServiceException {

    public HypervisorTenantDiscoveryIntegrationException(String message) {
        super(message);
    }

    public HypervisorTenantDiscoveryIntegrationException(Throwable cause) {
        super(cause);
    }

    public HypervisorTenantDiscoveryIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
