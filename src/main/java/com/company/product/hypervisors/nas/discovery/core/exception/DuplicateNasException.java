/*
 * Reports the discovery item that already uses the path, keeping it for callers and putting its
 * path in the message.
 */
package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * Another discovery item already holds the same file share path.
 */
public class DuplicateNasException extends NasDiscoveryServiceException {

    private final NasDiscoveryItem existingDi;

    public DuplicateNasException(final NasDiscoveryItem existingDi) {
        // A null item still yields the exception, with nothing after the message prefix.
        super("Duplicate file share: " + (existingDi == null ? "" : existingDi.getPath()));
        this.existingDi = existingDi;
    }

    public NasDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
