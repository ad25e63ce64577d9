package com.company.product.hypervisors.backblaze.discovery.core.exception;

/**
 * The application key of the Backblaze B2 account lacks a capability the discovery needs.
 */
public class BackblazeInsufficientPermissionsException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackblazeInsufficientPermissionsException(String message) {
        super(message);
    }
}
