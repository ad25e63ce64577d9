/*
 * Four constructors pass a message, a cause or both unchanged to GenericServiceException, so job
 * run code can report its own failure or wrap a lower one.
 */
package com.company.product.services.activity.core.integration.job.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Keeping the activity of a job run failed.
 */
public class ActivityJobRunServiceException extends GenericServiceException {

    public ActivityJobRunServiceException() {
        super();
    }

    public ActivityJobRunServiceException(String message) {
        super(message);
    }

    public ActivityJobRunServiceException(Throwable cause) {
        super(cause);
    }

    public ActivityJobRunServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
