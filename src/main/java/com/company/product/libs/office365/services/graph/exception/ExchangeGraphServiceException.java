/*
 * Checked exception for failed Graph calls; the three constructors take a message, a message with
 * a cause, or only a cause, and callers must catch or declare it.
 */
package com.company.product.libs.office365.services.graph.exception;

/**
 * A Microsoft Graph call of ExchangeGraphService failed.
 */
public class ExchangeGraphServiceException extends Exception {

    public ExchangeGraphServiceException(final String message) {
        super(message);
    }

    public ExchangeGraphServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ExchangeGraphServiceException(final Throwable cause) {
        super(cause);
    }
}
