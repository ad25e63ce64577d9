/*
 * Checked exception for the scan server interface; its constructors pass the message and cause
 * straight through to Exception.
 */
package com.company.product.api.services.scanserver;

/**
 * A scan server API call failed.
 */
public class ScanServerManagementException extends Exception {

    /**
     * Fixed serial version, because Exception is Serializable; otherwise one is derived from the
     * class structure.
     */
    private static final long serialVersionUID = 1L;

    public ScanServerManagementException() {
        super();
    }

    public ScanServerManagementException(String message) {
        super(message);
    }

    public ScanServerManagementException(Throwable cause) {
        super(cause);
    }

    public ScanServerManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
