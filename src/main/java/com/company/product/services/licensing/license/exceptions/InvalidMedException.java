package com.company.product.services.licensing.license.exceptions;

/**
 * The maintenance of the licence ended before this product version was released.
 */
public class InvalidMedException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidMedException() {
        super();
    }

    public InvalidMedException(String message) {
        super(message);
    }

    public InvalidMedException(Throwable cause) {
        super(cause);
    }

    public InvalidMedException(String message, Throwable cause) {
        super(message, cause);
    }
}
