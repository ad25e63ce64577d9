package com.company.product.api.services.reboot;

/**
 * A restart request of the web console failed.
 */
public class RebootManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public RebootManagementException(String message) {
        super(message);
    }

    public RebootManagementException(Throwable cause) {
        super(cause);
    }
}
