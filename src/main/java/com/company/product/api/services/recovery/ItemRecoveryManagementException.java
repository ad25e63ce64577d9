/*
 * Checked exception for the item recovery calls, with four constructors that pass the message and
 * cause straight to Exception.
 */
package com.company.product.api.services.recovery;

/**
 * An item recovery API call failed.
 */
public class ItemRecoveryManagementException extends Exception {

    /**
     * Fixed serialization id for this serializable exception.
     */
    private static final long serialVersionUID = 1L;

    public ItemRecoveryManagementException() {
        super();
    }

    public ItemRecoveryManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message is cause.toString() when the cause is not null.
     */
    public ItemRecoveryManagementException(Throwable cause) {
        super(cause);
    }

    public ItemRecoveryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
