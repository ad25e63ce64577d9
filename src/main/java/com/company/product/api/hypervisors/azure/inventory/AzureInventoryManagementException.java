/*
 * Checked exception declared by both AzureInventoryManagement methods, so callers listing accounts
 * or blob containers must catch or rethrow it; the constructors pass message and cause to
 * Exception.
 */
package com.company.product.api.hypervisors.azure.inventory;

/**
 * An Azure inventory API call failed.
 */
public class AzureInventoryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public AzureInventoryManagementException() {
        super();
    }

    public AzureInventoryManagementException(String message) {
        super(message);
    }

    public AzureInventoryManagementException(Throwable cause) {
        super(cause);
    }

    public AzureInventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
