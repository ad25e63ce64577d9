/*
 * Mirrors each LocalizationException constructor one for one, so callers can report a transporter
 * host failure with plain text, an I18nKey, a cause, or a message or key together with its cause.
 */
package com.company.product.services.transporter.transporterHost;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Reading or changing a stored transporter host failed.
 */
public class TransporterHostServiceException extends LocalizationException {

    public TransporterHostServiceException() {
        super();
    }

    public TransporterHostServiceException(String message) {
        super(message);
    }

    public TransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterHostServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * The key-based forms pass the I18nKey on unchanged; no message text is built here.
     */
    public TransporterHostServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TransporterHostServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
