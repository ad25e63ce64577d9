package com.company.product.api.hypervisors.physical.discovery;

/**
 * A physical machine discovery request of the web console failed.
 */
public class PhysicalDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public PhysicalDiscoveryException(String message) {
        super(message);
    }

    public PhysicalDiscoveryException(Throwable cause) {
        super(cause);
    }
}
