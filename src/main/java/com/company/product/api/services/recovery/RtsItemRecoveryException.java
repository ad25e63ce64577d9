package com.company.product.api.services.recovery;

/**
 * A recovery API call (file, disk mount, application item recovery) failed.
 */
public class RtsItemRecoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RtsItemRecoveryException() {
        super();
    }

    public RtsItemRecoveryException(String message) {
        super(message);
    }

    public RtsItemRecoveryException(Throwable cause) {
        super(cause);
    }

    public RtsItemRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
