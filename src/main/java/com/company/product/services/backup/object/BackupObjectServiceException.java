package com.company.product.services.backup.object;

/**
 * Checked failure of the backup object service and its operations.
 */
public class BackupObjectServiceException extends Exception {

    public BackupObjectServiceException() {
        super();
    }

    public BackupObjectServiceException(String message) {
        super(message);
    }

    public BackupObjectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BackupObjectServiceException(Throwable cause) {
        super(cause);
    }
}
