/*
 * Exception for failed transporter communication that forwards each constructor to the
 * localization exception. Callers can give a plain message or an I18nKey, with or without a cause.
 */
package com.company.product.services.transporter.discovery;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Talking to a transporter (probe, discovery, command) failed.
 */
public class TransporterDiscoveryServiceException extends LocalizationException {

    public TransporterDiscoveryServiceException() {
        super();
    }

    public TransporterDiscoveryServiceException(String message) {
        super(message);
    }

    public TransporterDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Keyed forms carry an I18nKey in place of text, so the message can be translated.
     */
    public TransporterDiscoveryServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TransporterDiscoveryServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
