package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * The storage account of the Azure discovery item is of a kind that holds no blob containers
 * (for example a FileStorage account), so it cannot be a repository target.
 */
public class AzureAccountTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AzureAccountTypeException(String message) {
        super(message);
    }
}
