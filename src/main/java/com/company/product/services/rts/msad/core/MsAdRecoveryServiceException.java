/*
 * Failure type for Active Directory item recovery; each of its four constructors only forwards its
 * message and cause to GenericServiceException, so callers may give either, both or neither.
 */
package com.company.product.services.rts.msad.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An Active Directory item recovery failed.
 */
public class MsAdRecoveryServiceException extends GenericServiceException {

    public MsAdRecoveryServiceException() {
        super();
    }

    public MsAdRecoveryServiceException(String message) {
        super(message);
    }

    public MsAdRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public MsAdRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
