/*
 * Checked exception that every sign-in API method declares. Its four constructors mirror
 * Exception's, taking no arguments, a message, a cause, or both.
 */
package com.company.product.api.services.authentication;

/**
 * A sign-in API call failed.
 */
public class AuthenticationManagementException extends Exception {

    /**
     * Pinned, so the serialized form does not depend on a computed version.
     */
    private static final long serialVersionUID = 1L;

    public AuthenticationManagementException() {
        super();
    }

    public AuthenticationManagementException(String message) {
        super(message);
    }

    public AuthenticationManagementException(Throwable cause) {
        super(cause);
    }

    public AuthenticationManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
