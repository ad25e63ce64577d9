/*
 * Single exception type for Graph email sending; each of its four constructors passes the message
 * and/or cause straight to GenericServiceException.
 */
package com.company.product.services.notification.message.email.microsoft;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Exception thrown when Microsoft 365 Graph API email sending fails.
 */
public class Microsoft365GraphEmailServiceException extends GenericServiceException {
    public Microsoft365GraphEmailServiceException() {
    }

    public Microsoft365GraphEmailServiceException(String message) {
        super(message);
    }

    public Microsoft365GraphEmailServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * sendEmail and sendGraphRequest use this form to wrap unexpected exceptions.
     */
    public Microsoft365GraphEmailServiceException(Throwable cause) {
        super(cause);
    }
}
