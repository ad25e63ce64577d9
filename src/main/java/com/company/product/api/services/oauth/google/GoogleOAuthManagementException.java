package com.company.product.api.services.oauth.google;

/**
 * A Google sign-in request of the web console failed.
 */
public class GoogleOAuthManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleOAuthManagementException(String message) {
        super(message);
    }

    public GoogleOAuthManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
