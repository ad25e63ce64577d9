/*
 * Passes a message, a cause or both straight up to Exception and adds no state of its own, so any
 * method that throws it must declare it and its callers must catch it.
 */
package com.company.product.services.selfbackup.execution;

/**
 * Checked failure of the self-backup execution records service.
 */
public class SelfBackupExecutionServiceException extends Exception {

    public SelfBackupExecutionServiceException() {
        super();
    }

    public SelfBackupExecutionServiceException(String message) {
        super(message);
    }

    public SelfBackupExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupExecutionServiceException(Throwable cause) {
        super(cause);
    }
}
