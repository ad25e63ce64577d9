/*
 * Checked exception for refusing a repeated trial install. Its four constructors only forward
 * message and cause to Exception.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * The trial licence was installed before and cannot be installed again.
 */
public class TrialAlreadyExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public TrialAlreadyExistsException() {
        super();
    }

    public TrialAlreadyExistsException(String message) {
        super(message);
    }

    public TrialAlreadyExistsException(Throwable cause) {
        super(cause);
    }

    public TrialAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
