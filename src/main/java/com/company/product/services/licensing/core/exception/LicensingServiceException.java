/*
 * Reports a failed licensing operation through GenericServiceException. Its four constructors pass
 * any message and cause straight to the parent and add no fields or state of their own.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A licensing operation failed.
 */
public class LicensingServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public LicensingServiceException() {
        super();
    }

    public LicensingServiceException(String message) {
        super(message);
    }

    public LicensingServiceException(Throwable cause) {
        super(cause);
    }

    public LicensingServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
