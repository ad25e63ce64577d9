/*
 * Error thrown by the Nutanix discovery services and wrapped by the integration layer; each of its
 * three constructors hands its message and cause unchanged to LocalizationException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.exception;

import com.company.product.services.i18n.exception.LocalizationException;

/**
 * Discovering or managing Nutanix AHV objects failed.
 */
public class NutanixDiscoveryServiceException extends LocalizationException {

    public NutanixDiscoveryServiceException(String message) {
        super(message);
    }

    public NutanixDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NutanixDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
