/*
 * Checked exception for time counter requests; the constructors differ only in which of message
 * and cause they set.
 */
package com.company.product.api.services.timecounter;

/**
 * A time counter request of the web console failed.
 */
public class TimeCounterManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeCounterManagementException() {
        super();
    }

    public TimeCounterManagementException(String message) {
        super(message);
    }

    /**
     * getMessage then returns the cause's toString.
     */
    public TimeCounterManagementException(Throwable cause) {
        super(cause);
    }

    public TimeCounterManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
