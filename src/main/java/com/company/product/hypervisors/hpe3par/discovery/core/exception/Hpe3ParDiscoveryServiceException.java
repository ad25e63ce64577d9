/*
 * Base of the discovery errors in this package: duplicate array, refused login, missing role and
 * unsupported version. Callers such as RefreshAllDiscoveryItemsOperation catch it to cover them
 * all.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An HPE 3PAR discovery call failed.
 */
public class Hpe3ParDiscoveryServiceException extends GenericServiceException {

    public Hpe3ParDiscoveryServiceException() {
    }

    public Hpe3ParDiscoveryServiceException(final String message) {
        super(message);
    }

    public Hpe3ParDiscoveryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Hpe3ParDiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
