/*
 * Checked exception for failures while keeping the activity of a self backup; the four
 * constructors pass the message and cause straight to GenericServiceException.
 */
package com.company.product.services.activity.core.integration.selfbackup.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Keeping the activity of a self backup failed.
 */
public class ActivitySelfBackupServiceException extends GenericServiceException {

    public ActivitySelfBackupServiceException() {
        super();
    }

    public ActivitySelfBackupServiceException(String message) {
        super(message);
    }

    public ActivitySelfBackupServiceException(Throwable cause) {
        super(cause);
    }

    public ActivitySelfBackupServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
