/*
 * Wraps SSH connection, command and transfer failures in the localized exception type. Every
 * constructor passes its arguments unchanged to LocalizationException, so callers choose between
 * fixed text, a cause and an I18nKey.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * An SSH connection, command or file transfer failed.
 */
public class SshCommunicationServiceException extends LocalizationException {

    public SshCommunicationServiceException() {
        super();
    }

    public SshCommunicationServiceException(String message) {
        super(message);
    }

    public SshCommunicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshCommunicationServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Takes the message from a localization key instead of fixed text.
     */
    public SshCommunicationServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public SshCommunicationServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
