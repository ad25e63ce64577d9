package com.company.product.api.hypervisors.hpe3par.discovery;

/**
 * An HPE 3PAR discovery request of the web console failed.
 */
public class Hpe3ParDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public Hpe3ParDiscoveryException(String message) {
        super(message);
    }

    public Hpe3ParDiscoveryException(Throwable cause) {
        super(cause);
    }
}
