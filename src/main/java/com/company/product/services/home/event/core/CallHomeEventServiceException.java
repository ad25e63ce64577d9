/*
 * Wraps failures of CallHomeEventService.sendPending: any Throwable raised while sending the
 * bundle to the update server arrives here as the cause.
 */
package com.company.product.services.home.event.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A call-home event bundle could not be created.
 */
public class CallHomeEventServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public CallHomeEventServiceException() {
        super();
    }

    public CallHomeEventServiceException(String message) {
        super(message);
    }

    /**
     * This is the form sendPending uses.
     */
    public CallHomeEventServiceException(Throwable cause) {
        super(cause);
    }

    public CallHomeEventServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
