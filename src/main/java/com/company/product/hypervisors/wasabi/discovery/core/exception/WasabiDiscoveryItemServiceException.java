/*
 * Signals a failed read or save of Wasabi accounts as a GenericServiceException subtype; the
 * constructors pass message and cause on to the parent class unchanged.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving Wasabi discovery items (accounts).
 */
public class WasabiDiscoveryItemServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public WasabiDiscoveryItemServiceException() {
        super();
    }

    public WasabiDiscoveryItemServiceException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure as its cause.
     */
    public WasabiDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }

    public WasabiDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
