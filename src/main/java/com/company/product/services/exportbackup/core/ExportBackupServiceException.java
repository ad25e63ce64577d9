package com.company.product.services.exportbackup.core;

/**
 * Checked failure of a backup export (to a local folder, CIFS or NFS share).
 */
public class ExportBackupServiceException extends Exception {

    public ExportBackupServiceException() {
        super();
    }

    public ExportBackupServiceException(String message) {
        super(message);
    }

    public ExportBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportBackupServiceException(Throwable cause) {
        super(cause);
    }
}
