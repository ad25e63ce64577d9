/*
 * Localized exception for failed Proxmox discovery work; its three constructors pass a message, a
 * message with a cause, or only a cause to LocalizationException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.exception;

import com.company.product.services.i18n.exception.LocalizationException;

/**
 * Discovering or managing Proxmox VE objects failed.
 */
public class ProxmoxDiscoveryServiceException extends LocalizationException {

    public ProxmoxDiscoveryServiceException(String message) {
        super(message);
    }

    public ProxmoxDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The identification service uses this form to wrap any Throwable raised during its lookups.
     */
    public ProxmoxDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
