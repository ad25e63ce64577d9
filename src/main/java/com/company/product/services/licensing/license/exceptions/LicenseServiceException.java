/*
 * Service-layer error built on GenericServiceException. Each of the four constructors passes its
 * message and cause through unchanged, and no licence-specific state is added.
 */
package com.company.product.services.licensing.license.exceptions;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A stored licence could not be read, verified, installed or updated.
 */
public class LicenseServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public LicenseServiceException() {
        super();
    }

    public LicenseServiceException(String message) {
        super(message);
    }

    public LicenseServiceException(Throwable cause) {
        super(cause);
    }

    public LicenseServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
