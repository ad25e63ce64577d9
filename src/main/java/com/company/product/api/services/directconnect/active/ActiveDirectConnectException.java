/*
 * Checked exception declared by each ActiveDirectConnectManagement method (installer preparation,
 * download, listener restart); all constructors pass their arguments unchanged to Exception.
 */
package com.company.product.api.services.directconnect.active;

/**
 * An active direct connect API call failed.
 */
public class ActiveDirectConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActiveDirectConnectException() {
        super();
    }

    public ActiveDirectConnectException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; the message becomes the cause's toString(), or null when the
     * cause is null.
     */
    public ActiveDirectConnectException(Throwable cause) {
        super(cause);
    }

    public ActiveDirectConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
