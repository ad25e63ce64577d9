/*
 * Checked exception that each repository import method declares. Its four constructors mirror
 * Exception's: no arguments, a message, a cause, or both.
 */
package com.company.product.api.services.backup;

/**
 * A BackupImportManagement API call failed.
 */
public class BackupImportManagementException extends Exception {

    public BackupImportManagementException() {
        super();
    }

    public BackupImportManagementException(String message) {
        super(message);
    }

    public BackupImportManagementException(Throwable cause) {
        super(cause);
    }

    public BackupImportManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
