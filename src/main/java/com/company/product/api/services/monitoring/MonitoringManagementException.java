package com.company.product.api.services.monitoring;

/**
 * A monitoring request of the web console failed.
 */
public class MonitoringManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MonitoringManagementException(String message) {
        super(message);
    }

    public MonitoringManagementException(Throwable cause) {
        super(cause);
    }
}
