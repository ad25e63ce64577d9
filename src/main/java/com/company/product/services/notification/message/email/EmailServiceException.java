package com.company.product.services.notification.message.email;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown by EmailService when no valid mail configuration is stored or when a mail cannot be
 * delivered, usually wrapping the underlying cause.
 */
public class EmailServiceException extends GenericServiceException {

    public EmailServiceException() {
    }

    public EmailServiceException(final String message) {
        super(message);
    }

    public EmailServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public EmailServiceException(final Throwable cause) {
        super(cause);
    }
}
