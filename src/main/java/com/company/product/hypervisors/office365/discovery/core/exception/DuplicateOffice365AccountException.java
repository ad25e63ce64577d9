/*
 * Signals that another discovery item already reads the same tenant with the same application. It
 * keeps that item, so a caller that catches the exception can name or open it.
 */
package com.company.product.hypervisors.office365.discovery.core.exception;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

/**
 * Another discovery item already reads the same tenant with the same application.
 */
public class DuplicateOffice365AccountException extends Office365DiscoveryServiceException {

    private final Office365DiscoveryItem existingDi;

    public DuplicateOffice365AccountException(final Office365DiscoveryItem existingDi) {
        // A null item does not fail: the message just ends after the colon with an empty name.
        super("Duplicate Microsoft 365 account: " + (existingDi == null ? "" : existingDi.getName()));
        this.existingDi = existingDi;
    }

    public Office365DiscoveryItem getExistingDi() {
        return existingDi;
    }
}
