/*
 * Checked exception for failed Wasabi inventory calls; it can be built empty, with a message, with
 * a cause, or with both.
 */
package com.company.product.api.hypervisors.wasabi.inventory;

/**
 * A Wasabi inventory API call failed.
 */
public class WasabiInventoryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * With neither message nor cause, getMessage returns null.
     */
    public WasabiInventoryManagementException() {
        super();
    }

    public WasabiInventoryManagementException(String message) {
        super(message);
    }

    public WasabiInventoryManagementException(Throwable cause) {
        super(cause);
    }

    public WasabiInventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
