/*
 * Discovery error for an array whose OS version is unsupported; the no-argument form carries a
 * fixed message.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

/**
 * The array's OS version is not supported.
 */
public class Hpe3ParNotSupportVersionException extends Hpe3ParDiscoveryServiceException {

    public Hpe3ParNotSupportVersionException() {
        super("The array's OS version is not supported.");
    }

    public Hpe3ParNotSupportVersionException(final String message) {
        super(message);
    }
}
