package com.company.product.api.services.oauth.microsoft;

/**
 * A Microsoft365 sign-in request of the web console failed.
 */
public class Microsoft365OAuthManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public Microsoft365OAuthManagementException(String message) {
        super(message);
    }

    public Microsoft365OAuthManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
