/*
 * Checked exception for transporter calls; all four constructors delegate unchanged to Exception.
 */
package com.company.product.api.services.transporter;

/**
 * A transporter API call failed.
 */
public class TransporterManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransporterManagementException() {
        super();
    }

    public TransporterManagementException(String message) {
        super(message);
    }

    public TransporterManagementException(Throwable cause) {
        super(cause);
    }

    /**
     * Use this form to keep the lower-level failure as cause while adding context.
     */
    public TransporterManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
