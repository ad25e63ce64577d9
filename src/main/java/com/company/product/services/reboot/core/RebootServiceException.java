package com.company.product.services.reboot.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The product restart could not be started.
 */
public class RebootServiceException extends GenericServiceException {

    public RebootServiceException(final Throwable cause) {
        super(cause);
    }
}
