/*
 * Discovery error raised when another item already reads the array; getExistingDi gives that item
 * back to the caller.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.exception;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

/**
 * Another discovery item already reads the same array.
 */
public class DuplicateHpe3ParException extends Hpe3ParDiscoveryServiceException {

    private final Hpe3ParDiscoveryItem existingDi;

    public DuplicateHpe3ParException(final Hpe3ParDiscoveryItem existingDi) {
        // A null item still builds a message, which then ends after the colon with no host.
        super("Duplicate array: " + (existingDi == null ? "" : existingDi.getHost()));
        this.existingDi = existingDi;
    }

    public Hpe3ParDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
