package com.company.product.services.home.updateCheck.core;

/**
 * The product update information is not signed by the product's maker.
 */
public class SignatureNotValidException extends UpdateCheckServiceException {

    private static final long serialVersionUID = 1L;

    public SignatureNotValidException(String message) {
        super(message);
    }

    public SignatureNotValidException(String message, Throwable cause) {
        super(message, cause);
    }
}
