/*
 * Checked exception for self-backup failures. All four constructors hand the message and cause
 * straight to Exception, so a wrapped Throwable stays reachable through getCause.
 */
package com.company.product.services.selfbackup.core;

/**
 * Checked failure of the self-backup service.
 */
public class SelfBackupServiceException extends Exception {

    public SelfBackupServiceException() {
        super();
    }

    public SelfBackupServiceException(String message) {
        super(message);
    }

    public SelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SelfBackupServiceException(Throwable cause) {
        super(cause);
    }
}
