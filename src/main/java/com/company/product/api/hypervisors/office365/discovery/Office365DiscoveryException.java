/*
 * Checked exception thrown by Office365Discovery methods; its four constructors mirror
 * Exception's, so a caller can pass a message, a cause, both or neither.
 */
package com.company.product.api.hypervisors.office365.discovery;

/**
 * A Microsoft 365 discovery API call failed.
 */
public class Office365DiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public Office365DiscoveryException() {
        super();
    }

    public Office365DiscoveryException(String message) {
        super(message);
    }

    public Office365DiscoveryException(Throwable cause) {
        super(cause);
    }

    public Office365DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
