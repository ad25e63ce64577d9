/*
 * Checked exception for the self-backup interface; its constructors pass the message and cause
 * straight through to Exception.
 */
package com.company.product.api.services.selfbackup;

/**
 * A self-backup API call failed.
 */
public class SelfBackupManagementException extends Exception {

    /**
     * Fixed serial version, because Exception is Serializable; otherwise one is derived from the
     * class structure.
     */
    private static final long serialVersionUID = 1L;

    public SelfBackupManagementException() {
        super();
    }

    public SelfBackupManagementException(String message) {
        super(message);
    }

    public SelfBackupManagementException(Throwable cause) {
        super(cause);
    }

    public SelfBackupManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
