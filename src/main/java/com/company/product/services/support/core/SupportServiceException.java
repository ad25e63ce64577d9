package com.company.product.services.support.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A support bundle could not be created, sent, downloaded or removed.
 */
public class SupportServiceException extends GenericServiceException {

    public SupportServiceException(final String message) {
        super(message);
    }

    public SupportServiceException(final Throwable cause) {
        super(cause);
    }
}
