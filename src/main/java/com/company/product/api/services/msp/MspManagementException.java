/*
 * Checked exception of the StandaloneManagement operations; each constructor hands its message and
 * cause unchanged to Exception.
 */
package com.company.product.api.services.msp;

/**
 * An MSP connection request of the web console failed.
 */
public class MspManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form leaves both message and cause null.
     */
    public MspManagementException() {
        super();
    }

    public MspManagementException(String message) {
        super(message);
    }

    public MspManagementException(Throwable cause) {
        super(cause);
    }

    public MspManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
