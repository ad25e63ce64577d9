/*
 * Signals a failed SMB operation. Each of the six constructors hands its arguments straight to the
 * matching LocalizationException constructor, taking a plain message, a cause, an I18nKey message
 * key or a pair of these.
 */
package com.company.product.services.deploy.smb.services;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A file or service operation on a Windows host over SMB failed.
 */
public class SmbDeploymentServiceException extends LocalizationException {

    public SmbDeploymentServiceException() {
        super();
    }

    public SmbDeploymentServiceException(String message) {
        super(message);
    }

    public SmbDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * SmbDeploymentServiceImpl wraps every IOException through this constructor, keeping the
     * original exception as the cause.
     */
    public SmbDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public SmbDeploymentServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public SmbDeploymentServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
