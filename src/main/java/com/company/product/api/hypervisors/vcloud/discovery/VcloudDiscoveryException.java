package com.company.product.api.hypervisors.vcloud.discovery;

/**
 * A Cloud Director discovery request of the web console failed.
 */
public class VcloudDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public VcloudDiscoveryException(String message) {
        super(message);
    }

    public VcloudDiscoveryException(Throwable cause) {
        super(cause);
    }
}
