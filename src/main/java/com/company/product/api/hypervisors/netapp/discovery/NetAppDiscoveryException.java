package com.company.product.api.hypervisors.netapp.discovery;

/**
 * A NetApp discovery request of the web console failed.
 */
public class NetAppDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetAppDiscoveryException(String message) {
        super(message);
    }

    public NetAppDiscoveryException(Throwable cause) {
        super(cause);
    }
}
