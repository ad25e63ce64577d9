/*
 * Exception raised by the Gmail sending code for credential, token, MIME and I/O failures; each of
 * its four constructors only hands the message and cause on to GenericServiceException.
 */
package com.company.product.services.notification.message.email.google;

import com.company.product.services.core.service.GenericServiceException;

public class GmailApiServiceException extends GenericServiceException {

    public GmailApiServiceException() {

    }

    public GmailApiServiceException(final String message) {
        super(message);
    }

    public GmailApiServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public GmailApiServiceException(final Throwable cause) {
        super(cause);
    }
}
