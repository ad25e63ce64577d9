package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

/**
 * Another Azure discovery item already uses the same account; it is the one named here.
 */
public class AzureDuplicateAccountException extends Exception {

    private static final long serialVersionUID = 1L;

    private final AzureDiscoveryItem existingDi;

    public AzureDuplicateAccountException(AzureDiscoveryItem existingDi) {
        super(existingDi == null ? null : existingDi.getName());
        this.existingDi = existingDi;
    }

    public AzureDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
