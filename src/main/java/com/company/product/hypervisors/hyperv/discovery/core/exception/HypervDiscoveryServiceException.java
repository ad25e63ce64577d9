/*
 * Signals a failure in Hyper-V discovery or management; each of its three constructors passes a
 * message, a message with a cause, or a cause alone straight to LocalizationException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.exception;

import com.company.product.services.i18n.exception.LocalizationException;

/**
 * Discovering or managing Hyper-V objects failed.
 */
public class HypervDiscoveryServiceException extends LocalizationException {

    public HypervDiscoveryServiceException(String message) {
        super(message);
    }

    public HypervDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public HypervDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
