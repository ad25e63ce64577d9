package com.company.product.api.services.support;

/**
 * A support bundle request of the web console failed.
 */
public class SupportManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public SupportManagementException(String message) {
        super(message);
    }

    public SupportManagementException(Throwable cause) {
        super(cause);
    }
}
