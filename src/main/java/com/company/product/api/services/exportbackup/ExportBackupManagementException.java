package com.company.product.api.services.exportbackup;

/**
 * A backup export request of the web console failed.
 */
public class ExportBackupManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportBackupManagementException(String message) {
        super(message);
    }

    public ExportBackupManagementException(Throwable cause) {
        super(cause);
    }
}
