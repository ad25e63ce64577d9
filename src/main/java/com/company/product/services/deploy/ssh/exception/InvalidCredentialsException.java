package com.company.product.services.deploy.ssh.exception;

/**
 * The SSH host refused the user name and password or key.
 */
public class InvalidCredentialsException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException(String message) {
        super(message);
    }

    public InvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
