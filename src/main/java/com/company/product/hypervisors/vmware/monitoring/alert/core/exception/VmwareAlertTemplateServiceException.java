package com.company.product.hypervisors.vmware.monitoring.alert.core.exception;

/**
 * Failure reported by the Vmware Alert Template Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VmwareAlertTemplateServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VmwareAlertTemplateServiceException(String message) {
        super(message);
    }

    public VmwareAlertTemplateServiceException(Throwable cause) {
        super(cause);
    }

    public VmwareAlertTemplateServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
