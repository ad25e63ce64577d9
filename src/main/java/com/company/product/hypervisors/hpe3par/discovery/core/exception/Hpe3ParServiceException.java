/*
 * Failure of a call to an array, thrown by the API, snapshot and volume services; unlike
 * Hpe3ParDiscoveryServiceException, it is not the base of the login or permission errors.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A call to an HPE 3PAR array (WSAPI) failed.
 */
public class Hpe3ParServiceException extends GenericServiceException {

    public Hpe3ParServiceException() {
    }

    public Hpe3ParServiceException(final String message) {
        super(message);
    }

    public Hpe3ParServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParServiceException(final Throwable cause) {
        super(cause);
    }
}
