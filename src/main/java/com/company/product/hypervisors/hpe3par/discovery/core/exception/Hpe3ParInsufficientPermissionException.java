package com.company.product.hypervisors.hpe3par.discovery.core.exception;

/**
 * The array user lacks the super role the integration needs.
 */
public class Hpe3ParInsufficientPermissionException extends Hpe3ParDiscoveryServiceException {

    public Hpe3ParInsufficientPermissionException() {
        super("The array user lacks the super role the integration needs.");
    }

    public Hpe3ParInsufficientPermissionException(final String message) {
        super(message);
    }
}
