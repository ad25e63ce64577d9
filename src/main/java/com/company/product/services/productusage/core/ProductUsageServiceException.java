/*
 * Checked exception of the product usage bundle. sendProductUsageBundle and createBundle wrap any
 * other failure in it through the cause constructor.
 */
package com.company.product.services.productusage.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The product usage bundle could not be created.
 */
public class ProductUsageServiceException extends GenericServiceException {

    /**
     * Fixed version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public ProductUsageServiceException() {
        super();
    }

    public ProductUsageServiceException(String message) {
        super(message);
    }

    public ProductUsageServiceException(Throwable cause) {
        super(cause);
    }

    public ProductUsageServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
