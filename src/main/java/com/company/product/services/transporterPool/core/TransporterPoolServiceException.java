/*
 * Error type for transporter pool operations. Each constructor hands its arguments unchanged to
 * LocalizationException, so a failure can carry plain text, an I18nKey or a wrapped cause.
 */
package com.company.product.services.transporterPool.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A transporter pool operation failed or is not allowed.
 */
public class TransporterPoolServiceException extends LocalizationException {

    public TransporterPoolServiceException() {
        super();
    }

    public TransporterPoolServiceException(String message) {
        super(message);
    }

    public TransporterPoolServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterPoolServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes a message key instead of text; the service shown here passes only text or causes.
     */
    public TransporterPoolServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TransporterPoolServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
