package com.company.product.services.deploy.ssh.exception;

/**
 * The SSH host does not offer an authentication method the connection can use (e.g. password authentication is disabled).
 */
public class AuthenticationMethodFailed extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationMethodFailed(String message) {
        super(message);
    }

    public AuthenticationMethodFailed(String message, Throwable cause) {
        super(message, cause);
    }
}
