/*
 * Checked exception that every BackupManagement method declares. Its four constructors mirror
 * Exception's: no arguments, a message, a cause, or both.
 */
package com.company.product.api.services.backup;

/**
 * A BackupManagement API call failed.
 */
public class BackupManagementException extends Exception {

    public BackupManagementException() {
        super();
    }

    public BackupManagementException(String message) {
        super(message);
    }

    public BackupManagementException(Throwable cause) {
        super(cause);
    }

    public BackupManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
