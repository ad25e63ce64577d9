package com.company.product.api.services.hypervisor;

/**
 * A discovery API call (refresh, removal checks, removal of an inventory item) failed.
 */
public class HypervisorDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public HypervisorDiscoveryException() {
        super();
    }

    public HypervisorDiscoveryException(String message) {
        super(message);
    }

    public HypervisorDiscoveryException(Throwable cause) {
        super(cause);
    }

    public HypervisorDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
