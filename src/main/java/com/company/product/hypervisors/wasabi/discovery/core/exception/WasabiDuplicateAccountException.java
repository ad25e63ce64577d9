package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

/**
 * Another Wasabi discovery item already uses the same account; it is the one named here.
 */
public class WasabiDuplicateAccountException extends Exception {

    private static final long serialVersionUID = 1L;

    private final WasabiDiscoveryItem existingDi;

    public WasabiDuplicateAccountException(WasabiDiscoveryItem existingDi) {
        super(existingDi == null ? null : existingDi.getName());
        this.existingDi = existingDi;
    }

    public WasabiDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
