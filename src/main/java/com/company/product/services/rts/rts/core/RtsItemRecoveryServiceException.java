package com.company.product.services.rts.rts.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A recovery through a recovery server or agent (mount, list, recover, close) failed.
 */
public class RtsItemRecoveryServiceException extends GenericServiceException {

    public RtsItemRecoveryServiceException() {
        super();
    }

    public RtsItemRecoveryServiceException(String message) {
        super(message);
    }

    public RtsItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public RtsItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
