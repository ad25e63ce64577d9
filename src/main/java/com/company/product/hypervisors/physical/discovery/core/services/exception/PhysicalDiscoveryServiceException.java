/*
 * Failure type of the physical discovery services and operations. Each constructor passes its
 * message, its cause or both unchanged to LocalizationException, and service methods wrap any
 * Throwable through the cause constructor.
 */
package com.company.product.hypervisors.physical.discovery.core.services.exception;

import com.company.product.services.i18n.exception.LocalizationException;

/**
 * Discovering or managing physical machines failed.
 */
public class PhysicalDiscoveryServiceException extends LocalizationException {

    public PhysicalDiscoveryServiceException(String message) {
        super(message);
    }

    public PhysicalDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PhysicalDiscoveryServiceException(Throwable cause) {
        super(cause);
    }
}
