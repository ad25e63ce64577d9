package com.company.product.api.services.monitoring.alert;

/**
 * An alert template request of the web console failed.
 */
public class AlertTemplateManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlertTemplateManagementException(String message) {
        super(message);
    }

    public AlertTemplateManagementException(Throwable cause) {
        super(cause);
    }
}
