package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

/**
 * Failure reported by the Vmware Transporter Deployment Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VmwareTransporterDeploymentServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VmwareTransporterDeploymentServiceException(String message) {
        super(message);
    }

    public VmwareTransporterDeploymentServiceException(Throwable cause) {
        super(cause);
    }

    public VmwareTransporterDeploymentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
