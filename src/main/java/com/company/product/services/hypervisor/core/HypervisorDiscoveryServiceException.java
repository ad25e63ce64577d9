package com.company.product.services.hypervisor.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A discovery operation (refresh, removal, power or snapshot action on an inventory item) failed.
 */
public class HypervisorDiscoveryServiceException extends GenericServiceException {

    public HypervisorDiscoveryServiceException() {
        super();
    }

    public HypervisorDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervisorDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public HypervisorDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
