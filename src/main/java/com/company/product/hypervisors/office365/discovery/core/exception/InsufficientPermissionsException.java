package com.company.product.hypervisors.office365.discovery.core.exception;

/**
 * The application lacks the Microsoft Graph permissions the chosen discovery services need.
 */
public class InsufficientPermissionsException extends Office365DiscoveryServiceException {

    public InsufficientPermissionsException(final String message) {
        super(message);
    }
}
