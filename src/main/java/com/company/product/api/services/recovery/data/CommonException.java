/*
 * Unchecked exception that carries an ExceptionCode beside the usual message and cause; every
 * constructor takes the code and stores it without a check, so a null code stays null.
 */
package com.company.product.api.services.recovery.data;

/**
 * An application item recovery call failed; {@code code} tells how.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExceptionCode code;

    public CommonException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * With only a cause, Throwable makes the message the cause's toString.
     */
    public CommonException(ExceptionCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public CommonException(ExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ExceptionCode getCode() {
        return code;
    }
}
