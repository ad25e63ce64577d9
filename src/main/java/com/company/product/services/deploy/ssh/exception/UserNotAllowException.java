package com.company.product.services.deploy.ssh.exception;

/**
 * The SSH user may not run the needed commands (not root and no sudo rights).
 */
public class UserNotAllowException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNotAllowException(String message) {
        super(message);
    }

    public UserNotAllowException(String message, Throwable cause) {
        super(message, cause);
    }
}
