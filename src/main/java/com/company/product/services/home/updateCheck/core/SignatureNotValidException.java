package com.company.product.services.home.updateCheck.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A downloaded package is not signed by the product's maker.
 */
public class SignatureNotValidException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public SignatureNotValidException() {
        super();
    }

    public SignatureNotValidException(String message) {
        super(message);
    }

    public SignatureNotValidException(Throwable cause) {
        super(cause);
    }

    public SignatureNotValidException(String message, Throwable cause) {
        super(message, cause);
    }
}
