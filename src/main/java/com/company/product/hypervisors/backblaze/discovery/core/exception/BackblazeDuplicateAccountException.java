package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

/**
 * Another Backblaze B2 discovery item already uses the same account; it is the one named here.
 */
public class BackblazeDuplicateAccountException extends Exception {

    private static final long serialVersionUID = 1L;

    private final BackblazeDiscoveryItem existingDi;

    public BackblazeDuplicateAccountException(BackblazeDiscoveryItem existingDi) {
        super(existingDi == null ? null : existingDi.getName());
        this.existingDi = existingDi;
    }

    public BackblazeDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
