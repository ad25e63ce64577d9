/*
 * Signals failures of the active direct connect operations as a localized exception. Each
 * constructor passes its arguments unchanged to LocalizationException and takes fixed text, a
 * cause, or an I18nKey that names translated text.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Accepting, rejecting or updating an active direct connect transporter failed.
 */
public class ActiveDirectConnectServiceException extends LocalizationException {

    public ActiveDirectConnectServiceException() {
        super();
    }

    public ActiveDirectConnectServiceException(String message) {
        super(message);
    }

    public ActiveDirectConnectServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActiveDirectConnectServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * The message comes from a localization key rather than fixed text; the next form also keeps a
     * cause.
     */
    public ActiveDirectConnectServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public ActiveDirectConnectServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
