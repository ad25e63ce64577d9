package com.company.product.services.aptare.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The data collector feed could not be updated or cleaned.
 */
public class DataCollectorServiceException extends GenericServiceException {

    public DataCollectorServiceException(final Throwable cause) {
        super(cause);
    }
}
