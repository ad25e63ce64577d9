/*
 * Checked exception for the Exchange recovery interface; each constructor hands its message and
 * cause straight to Exception.
 */
package com.company.product.api.services.recovery.exchange;

/**
 * A Microsoft Exchange item recovery API call failed.
 */
public class ExchangeRecoveryException extends Exception {

    /**
     * Fixed serial version, because Exception is Serializable; without it, one would be derived
     * from the class structure.
     */
    private static final long serialVersionUID = 1L;

    public ExchangeRecoveryException() {
        super();
    }

    public ExchangeRecoveryException(String message) {
        super(message);
    }

    public ExchangeRecoveryException(Throwable cause) {
        super(cause);
    }

    public ExchangeRecoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
