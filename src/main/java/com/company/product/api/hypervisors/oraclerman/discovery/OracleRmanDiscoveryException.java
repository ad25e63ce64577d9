/*
 * Checked exception thrown by the Oracle RMAN discovery API. Its four constructors mirror
 * Exception's, so callers can pass a message, a cause, both or neither.
 */
package com.company.product.api.hypervisors.oraclerman.discovery;

/**
 * An Oracle RMAN discovery API call failed.
 */
public class OracleRmanDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleRmanDiscoveryException() {
        super();
    }

    public OracleRmanDiscoveryException(String message) {
        super(message);
    }

    public OracleRmanDiscoveryException(Throwable cause) {
        super(cause);
    }

    public OracleRmanDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
