package com.company.product.libs.office365.services.graph.exception;

/**
 * Microsoft Graph refused a call with HTTP 429 (too many requests) and the retries ran out.
 */
public class ExchangeGraphThrottlingException extends ExchangeGraphServiceException {

    public ExchangeGraphThrottlingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
