package com.company.product.api.hypervisors.vmware.discovery;

/**
 * A failure of the VMware discovery API; the message or cause says what went wrong.
 */
public class VmwareDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public VmwareDiscoveryException(String message) {
        super(message);
    }

    public VmwareDiscoveryException(Throwable cause) {
        super(cause);
    }
}
