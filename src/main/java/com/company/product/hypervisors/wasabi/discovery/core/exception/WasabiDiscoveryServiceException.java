/*
 * Marks a failed Wasabi discovery call as a GenericServiceException subtype; each constructor
 * hands its message and cause straight to the parent class.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A Wasabi discovery call (create, update, refresh, removal) failed.
 */
public class WasabiDiscoveryServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public WasabiDiscoveryServiceException() {
        super();
    }

    public WasabiDiscoveryServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause.
     */
    public WasabiDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public WasabiDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
