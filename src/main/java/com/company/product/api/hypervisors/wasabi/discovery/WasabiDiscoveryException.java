/*
 * Checked exception for failed Wasabi discovery calls, carrying either a message or the wrapped
 * underlying cause.
 */
package com.company.product.api.hypervisors.wasabi.discovery;

/**
 * A Wasabi discovery API call failed.
 */
public class WasabiDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public WasabiDiscoveryException(String message) {
        super(message);
    }

    public WasabiDiscoveryException(Throwable cause) {
        super(cause);
    }
}
