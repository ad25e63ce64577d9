package com.company.product.api.services.autoupdate;

/**
 * An automatic update request failed or was refused.
 */
public class AutoUpdateManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public AutoUpdateManagementException(String message) {
        super(message);
    }

    public AutoUpdateManagementException(Throwable cause) {
        super(cause);
    }
}
