package com.company.product.services.home.server;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A file could not be encrypted or sent to the maker's servers.
 */
public class CallHomeDialogServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public CallHomeDialogServiceException(String message) {
        super(message);
    }

    public CallHomeDialogServiceException(Throwable cause) {
        super(cause);
    }
}
