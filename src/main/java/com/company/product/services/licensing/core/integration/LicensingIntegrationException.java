/*
 * Signals that a hypervisor's licensing integration failed, and is the exception declared by
 * checkLimitedItemUsage; each constructor hands its message and cause straight to
 * GenericServiceException.
 */
package com.company.product.services.licensing.core.integration;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A licensing integration of a hypervisor failed.
 */
public class LicensingIntegrationException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public LicensingIntegrationException() {
        super();
    }

    public LicensingIntegrationException(String message) {
        super(message);
    }

    public LicensingIntegrationException(Throwable cause) {
        super(cause);
    }

    public LicensingIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
