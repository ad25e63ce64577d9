/*
 * Four constructors hand a message, a cause or both unchanged to GenericServiceException, letting
 * recovery activity code raise its own failure or wrap another.
 */
package com.company.product.services.activity.core.integration.recovery.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Keeping the activity of a recovery failed.
 */
public class ActivityRecoveryServiceException extends GenericServiceException {

    public ActivityRecoveryServiceException() {
        super();
    }

    public ActivityRecoveryServiceException(String message) {
        super(message);
    }

    public ActivityRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public ActivityRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
