/*
 * Checked exception, so callers must catch or declare it. Its four constructors hand message and
 * cause unchanged to Exception.
 */
package com.company.product.services.licensing.license.exceptions;

/**
 * The licence to install is already the active licence.
 */
public class AlreadyActiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlreadyActiveException() {
        super();
    }

    public AlreadyActiveException(String message) {
        super(message);
    }

    public AlreadyActiveException(Throwable cause) {
        super(cause);
    }

    public AlreadyActiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
