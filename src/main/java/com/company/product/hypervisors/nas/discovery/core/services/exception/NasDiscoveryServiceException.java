/*
 * Exception type thrown by NAS discovery operations and NasFileShareService, directly or through
 * subclasses; its constructors only forward the message and cause to GenericServiceException.
 */
package com.company.product.hypervisors.nas.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A NAS discovery call failed.
 */
public class NasDiscoveryServiceException extends GenericServiceException {

    public NasDiscoveryServiceException() {
    }

    public NasDiscoveryServiceException(final String message) {
        super(message);
    }

    public NasDiscoveryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NasDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
