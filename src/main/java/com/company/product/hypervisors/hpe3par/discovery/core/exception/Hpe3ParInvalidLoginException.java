package com.company.product.hypervisors.hpe3par.discovery.core.exception;

/**
 * The array refused the user name or password.
 */
public class Hpe3ParInvalidLoginException extends Hpe3ParDiscoveryServiceException {

    public Hpe3ParInvalidLoginException() {
        super("The array refused the user name or password.");
    }

    public Hpe3ParInvalidLoginException(final String message) {
        super(message);
    }
}
