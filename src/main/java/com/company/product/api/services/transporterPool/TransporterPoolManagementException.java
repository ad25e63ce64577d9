/*
 * Checked exception for transporter pool calls; all four constructors delegate unchanged to
 * Exception, which does the work.
 */
package com.company.product.api.services.transporterPool;

/**
 * A transporter pool API call failed.
 */
public class TransporterPoolManagementException extends Exception {

    /**
     * Fixed serialization version; change it only if the class's serialized form changes
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    public TransporterPoolManagementException() {
        super();
    }

    public TransporterPoolManagementException(String message) {
        super(message);
    }

    public TransporterPoolManagementException(Throwable cause) {
        super(cause);
    }

    public TransporterPoolManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
