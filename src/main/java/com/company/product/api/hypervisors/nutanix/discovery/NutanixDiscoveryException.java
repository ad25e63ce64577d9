package com.company.product.api.hypervisors.nutanix.discovery;

/**
 * A Nutanix discovery request of the web console failed.
 */
public class NutanixDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public NutanixDiscoveryException(String message) {
        super(message);
    }

    public NutanixDiscoveryException(Throwable cause) {
        super(cause);
    }
}
