package com.company.product.services.job.run.processing.service.backupMode;

/**
 * The backup mode of a job object could not be decided.
 */
public class SelectBackupModeServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SelectBackupModeServiceException(String message) {
        super(message);
    }

    public SelectBackupModeServiceException(Throwable cause) {
        super(cause);
    }
}
