package com.company.product.api.hypervisors.proxmox.discovery;

/**
 * A Proxmox VE discovery request of the web console failed.
 */
public class ProxmoxDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProxmoxDiscoveryException(String message) {
        super(message);
    }

    public ProxmoxDiscoveryException(Throwable cause) {
        super(cause);
    }
}
