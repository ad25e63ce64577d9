/*
 * Checked exception for the Microsoft 365 recovery interface; each constructor passes its message
 * and cause unchanged to Exception.
 */
package com.company.product.api.services.recovery.office365;

/**
 * A Microsoft 365 item recovery API call failed.
 */
public class Office365RecoveryException extends Exception {

    /**
     * Explicit serial version for this Serializable exception; otherwise one is computed from the
     * class structure.
     */
    private static final long serialVersionUID = 1L;

    public Office365RecoveryException() {
        super();
    }

    public Office365RecoveryException(String message) {
        super(message);
    }

    public Office365RecoveryException(Throwable cause) {
        super(cause);
    }

    public Office365RecoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
