package com.company.product.services.support.bundle;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A support bundle record could not be read or updated, or its scheduling failed.
 */
public class SupportBundleServiceException extends GenericServiceException {

    public SupportBundleServiceException(final String message) {
        super(message);
    }

    public SupportBundleServiceException(final Throwable cause) {
        super(cause);
    }
}
