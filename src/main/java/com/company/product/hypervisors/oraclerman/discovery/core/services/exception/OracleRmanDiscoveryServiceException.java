/*
 * Signals a failed Oracle RMAN discovery service call. Three constructors pass a message, a cause
 * or both straight to GenericServiceException; the no-argument one leaves both to that
 * superclass's defaults.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An Oracle RMAN discovery service call failed.
 */
public class OracleRmanDiscoveryServiceException extends GenericServiceException {

    public OracleRmanDiscoveryServiceException() {
    }

    public OracleRmanDiscoveryServiceException(final String message) {
        super(message);
    }

    public OracleRmanDiscoveryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public OracleRmanDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
