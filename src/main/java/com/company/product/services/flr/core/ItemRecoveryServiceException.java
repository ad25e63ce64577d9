/*
 * Exception for a failed item recovery operation; each of its four constructors passes its message
 * and cause unchanged to GenericServiceException, and the class adds no fields or behaviour of its
 * own.
 */
package com.company.product.services.flr.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An item recovery operation (session open/close, listing, download, export, forward) failed.
 */
public class ItemRecoveryServiceException extends GenericServiceException {

    public ItemRecoveryServiceException() {
        super();
    }

    public ItemRecoveryServiceException(String message) {
        super(message);
    }

    public ItemRecoveryServiceException(Throwable cause) {
        super(cause);
    }

    public ItemRecoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
