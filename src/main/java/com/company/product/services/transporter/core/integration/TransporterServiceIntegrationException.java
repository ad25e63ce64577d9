/*
 * The single exception type that integrations throw for hypervisor-specific steps. Its
 * constructors pass straight through to LocalizationException and take literal text, an I18nKey or
 * just a cause.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.i18n.exception.LocalizationException;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * A hypervisor-specific transporter step failed.
 */
public class TransporterServiceIntegrationException extends LocalizationException {

    public TransporterServiceIntegrationException() {
        super();
    }

    public TransporterServiceIntegrationException(String message) {
        super(message);
    }

    public TransporterServiceIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The AWS and Nutanix integrations use this form to wrap every Throwable from their deployment
     * services, so the cause keeps the original failure.
     */
    public TransporterServiceIntegrationException(Throwable cause) {
        super(cause);
    }

    public TransporterServiceIntegrationException(I18nKey messageKey) {
        super(messageKey);
    }

    public TransporterServiceIntegrationException(I18nKey messageKey, Throwable cause) {
        super(messageKey, cause);
    }
}
