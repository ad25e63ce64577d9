/*
 * Checked exception that all six BandwidthThrottlingManagement methods declare, so console callers
 * must catch or rethrow it.
 */
package com.company.product.api.services.bandwidth;

/**
 * Failure of a bandwidth throttling call of the console.
 */
public class BandwidthThrottlingManagementException extends Exception {

    /**
     * Leaves both message and cause null.
     */
    public BandwidthThrottlingManagementException() {
        super();
    }

    public BandwidthThrottlingManagementException(String message) {
        super(message);
    }

    /**
     * Wraps a lower-level failure; Throwable then uses the cause's toString as the message.
     */
    public BandwidthThrottlingManagementException(Throwable cause) {
        super(cause);
    }

    public BandwidthThrottlingManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
