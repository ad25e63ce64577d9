package com.company.product.api.hypervisors.hyperv.discovery;

/**
 * A Hyper-V discovery request of the web console failed.
 */
public class HypervDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public HypervDiscoveryException(String message) {
        super(message);
    }

    public HypervDiscoveryException(Throwable cause) {
        super(cause);
    }
}
