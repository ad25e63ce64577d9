/*
 * Checked exception for LicensingManagement failures; each constructor passes its message and
 * cause unchanged to Exception.
 */
package com.company.product.api.services.licensing;

/**
 * A licensing request of the web console failed.
 */
public class LicensingManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument form leaves both message and cause null.
     */
    public LicensingManagementException() {
        super();
    }

    public LicensingManagementException(String message) {
        super(message);
    }

    public LicensingManagementException(Throwable cause) {
        super(cause);
    }

    public LicensingManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
