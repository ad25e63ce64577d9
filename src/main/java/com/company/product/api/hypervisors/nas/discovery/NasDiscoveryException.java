/*
 * Checked exception declared by every NasDiscovery method, so callers must catch or rethrow it;
 * its four constructors hand message and cause straight to Exception.
 */
package com.company.product.api.hypervisors.nas.discovery;

/**
 * A NAS discovery API call failed.
 */
public class NasDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public NasDiscoveryException() {
        super();
    }

    public NasDiscoveryException(String message) {
        super(message);
    }

    public NasDiscoveryException(Throwable cause) {
        super(cause);
    }

    public NasDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
