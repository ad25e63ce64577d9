package com.company.product.services.reporting.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A report could not be collected, written or sent.
 */
public class ReportingServiceException extends GenericServiceException {

    public ReportingServiceException(final String message) {
        super(message);
    }

    public ReportingServiceException(final Throwable cause) {
        super(cause);
    }
}
