/*
 * Base exception for failed transporter operations and parent of the permission, powered-off VM
 * and missing IP address exceptions. Each constructor forwards its arguments unchanged to
 * LocalizationException, so a failure can carry literal text or an I18nKey, with or without a
 * cause.
 */
package com.company.product.services.transporter.core.exception;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A transporter operation (add, discover, deploy, remove, load) failed.
 */
public class TransporterServiceException extends LocalizationException {

    public TransporterServiceException() {
        super();
    }

    public TransporterServiceException(String message) {
        super(message);
    }

    public TransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterServiceException(Throwable cause) {
        super(cause);
    }

    public TransporterServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public TransporterServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
