/*
 * Checked exception for failures while keeping the activity of a tape operation; each constructor
 * passes its arguments to GenericServiceException unchanged.
 */
package com.company.product.services.activity.core.integration.tape.service;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Keeping the activity of a tape operation failed.
 */
public class ActivityTapeServiceException extends GenericServiceException {

    public ActivityTapeServiceException() {
        super();
    }

    public ActivityTapeServiceException(String message) {
        super(message);
    }

    public ActivityTapeServiceException(Throwable cause) {
        super(cause);
    }

    public ActivityTapeServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
