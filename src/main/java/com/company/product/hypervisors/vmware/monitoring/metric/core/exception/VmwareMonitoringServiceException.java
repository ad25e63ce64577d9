package com.company.product.hypervisors.vmware.monitoring.metric.core.exception;

/**
 * Failure reported by the Vmware Monitoring Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VmwareMonitoringServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VmwareMonitoringServiceException(String message) {
        super(message);
    }

    public VmwareMonitoringServiceException(Throwable cause) {
        super(cause);
    }

    public VmwareMonitoringServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
