/*
 * Exception type that NasDiscoveryItemService wraps its failures in; its four constructors only
 * pass the message and cause on to GenericServiceException.
 */
package com.company.product.hypervisors.nas.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Reading or changing a NAS discovery item failed.
 */
public class NasDiscoveryItemServiceException extends GenericServiceException {

    public NasDiscoveryItemServiceException() {
    }

    public NasDiscoveryItemServiceException(final String message) {
        super(message);
    }

    public NasDiscoveryItemServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public NasDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
