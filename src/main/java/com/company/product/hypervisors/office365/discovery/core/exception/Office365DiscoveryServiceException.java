/*
 * Service-level exception for the Office 365 discovery code; its four constructors pass the
 * message and cause straight through to GenericServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Office 365 Discovery Service Exception: general exception for such service
 *
 */
public class Office365DiscoveryServiceException extends GenericServiceException {
    public Office365DiscoveryServiceException() {
    }

    public Office365DiscoveryServiceException(final String message) {
        super(message);
    }

    public Office365DiscoveryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public Office365DiscoveryServiceException(final Throwable cause) {
        super(cause);
    }
}
