package com.company.product.services.monitoring.alert.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An alert template could not be read, saved or evaluated.
 */
public class AlertTemplateServiceException extends GenericServiceException {

    public AlertTemplateServiceException(final String message) {
        super(message);
    }

    public AlertTemplateServiceException(final Throwable cause) {
        super(cause);
    }
}
