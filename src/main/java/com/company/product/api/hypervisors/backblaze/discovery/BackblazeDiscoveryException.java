/*
 * Checked exception declared by every BackblazeDiscovery method; it can only be built with either
 * a message or a cause, never both or neither.
 */
package com.company.product.api.hypervisors.backblaze.discovery;

/**
 * A Backblaze B2 discovery API call failed.
 */
public class BackblazeDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackblazeDiscoveryException(String message) {
        super(message);
    }

    public BackblazeDiscoveryException(Throwable cause) {
        super(cause);
    }
}
