/*
 * Raised by ProductQualifiedLeadService: with a message when the link is blank, the HTTP status is
 * not 200 or the body parses to nothing, and with a cause when refresh wraps any other failure.
 */
package com.company.product.services.home.pql.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * The product-qualified-lead offers could not be collected.
 */
public class ProductQualifiedLeadServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public ProductQualifiedLeadServiceException() {
        super();
    }

    /**
     * The message-only form, used for the download failures.
     */
    public ProductQualifiedLeadServiceException(String message) {
        super(message);
    }

    public ProductQualifiedLeadServiceException(Throwable cause) {
        super(cause);
    }

    public ProductQualifiedLeadServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
