/*
 * Wraps any Throwable from the discovery item service's lookup and state or status writes, so
 * callers handle one type; the cause keeps the original failure.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Reading or changing an HPE 3PAR discovery item failed.
 */
public class Hpe3ParDiscoveryItemServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryItemServiceException() {
    }

    public Hpe3ParDiscoveryItemServiceException(final String message) {
        super(message);
    }

    public Hpe3ParDiscoveryItemServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
