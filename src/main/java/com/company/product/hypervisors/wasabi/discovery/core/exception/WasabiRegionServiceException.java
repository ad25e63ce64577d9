/*
 * Signals a failed read or save of Wasabi regions as a GenericServiceException subtype; each
 * constructor passes its message and cause on unchanged.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the regions of a Wasabi account.
 */
public class WasabiRegionServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public WasabiRegionServiceException() {
        super();
    }

    public WasabiRegionServiceException(String message) {
        // Carries only a message, with no cause.
        super(message);
    }

    public WasabiRegionServiceException(Throwable cause) {
        super(cause);
    }

    public WasabiRegionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
