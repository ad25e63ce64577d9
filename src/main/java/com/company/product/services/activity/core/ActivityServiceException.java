/*
 * Checked exception of the activity service. Its four constructors pass message and cause
 * unchanged to GenericServiceException, so it holds no state of its own.
 */
package com.company.product.services.activity.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An activity operation (listing, stopping, removing activities, their details) failed.
 */
public class ActivityServiceException extends GenericServiceException {

    public ActivityServiceException() {
        super();
    }

    public ActivityServiceException(String message) {
        super(message);
    }

    public ActivityServiceException(Throwable cause) {
        super(cause);
    }

    public ActivityServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
