/*
 * Exception for failed bare-metal recovery sessions and operations; its three constructors pass a
 * message, a message with a cause, or only a cause straight to LocalizationException.
 */
package com.company.product.hypervisors.physical.bmr.core.services.exception;

import com.company.product.services.i18n.exception.LocalizationException;

/**
 * A bare-metal recovery session or operation failed.
 */
public class BareMetalRecoveryServiceException extends LocalizationException {

    public BareMetalRecoveryServiceException(String message) {
        super(message);
    }

    public BareMetalRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public BareMetalRecoveryServiceException(Throwable cause) {
        super(cause);
    }
}
