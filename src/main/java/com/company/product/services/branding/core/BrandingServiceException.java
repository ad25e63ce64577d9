package com.company.product.services.branding.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A branding session or image could not be processed, or the branding could not be saved or applied.
 */
public class BrandingServiceException extends GenericServiceException {

    public BrandingServiceException(final String message) {
        super(message);
    }

    public BrandingServiceException(final Throwable cause) {
        super(cause);
    }
}
