/*
 * Exception for failed deployments or upgrades of generic transporters. It sits beside, not under,
 * the transporter service and integration exceptions, because all three extend
 * LocalizationException directly, so catching one does not catch the others.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Deploying or upgrading a generic (Linux or Windows) transporter failed.
 */
public class GenericTransporterDeploymentServiceException extends LocalizationException {

    public GenericTransporterDeploymentServiceException() {
        super();
    }

    public GenericTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public GenericTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Carries a localization key in place of literal text, and resolving it is left to
     * LocalizationException.
     */
    public GenericTransporterDeploymentServiceException(I18nKey messageKey) {
        super(messageKey);
    }

    public GenericTransporterDeploymentServiceException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
