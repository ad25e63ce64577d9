/*
 * Checked exception declared by every AzureDiscovery method, so callers must catch or rethrow it;
 * its four constructors hand message and cause straight to Exception.
 */
package com.company.product.api.hypervisors.azure.discovery;

/**
 * An Azure discovery API call failed.
 */
public class AzureDiscoveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public AzureDiscoveryException() {
        super();
    }

    public AzureDiscoveryException(String message) {
        super(message);
    }

    public AzureDiscoveryException(Throwable cause) {
        super(cause);
    }

    public AzureDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
