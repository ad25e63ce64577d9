/*
 * Checked exception declared by the discovery item list call of InventoryMiningManagement; all
 * constructors pass their arguments unchanged to Exception.
 */
package com.company.product.api.services.inventory;

/**
 * An inventory API call failed.
 */
public class InventoryManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public InventoryManagementException() {
        super();
    }

    public InventoryManagementException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString(), or null when the cause is
     * null.
     */
    public InventoryManagementException(Throwable cause) {
        super(cause);
    }

    public InventoryManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
