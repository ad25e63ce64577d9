package com.company.product.api.services.util.maintenance;

/**
 * A system export or import request of the web console failed.
 */
public class MaintenanceManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaintenanceManagementException(String message) {
        super(message);
    }

    public MaintenanceManagementException(Throwable cause) {
        super(cause);
    }
}
