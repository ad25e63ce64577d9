/*
 * Checked exception of the registration services. CreateCrmBundleOperation.run wraps every failure
 * in it through the cause constructor.
 */
package com.company.product.services.registration.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Registration or the CRM bundle failed.
 */
public class RegistrationServiceException extends GenericServiceException {

    /**
     * Fixed version of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    public RegistrationServiceException() {
        super();
    }

    public RegistrationServiceException(String message) {
        super(message);
    }

    public RegistrationServiceException(Throwable cause) {
        super(cause);
    }

    public RegistrationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
