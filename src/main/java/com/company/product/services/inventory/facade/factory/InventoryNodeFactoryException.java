/*
 * Exception type for a failed conversion of an inventory object into a node, built on
 * GenericServiceException. Each of its four constructors passes its message and cause straight to
 * the matching superclass constructor, adding no state of its own.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Turning an inventory object into its node failed.
 */
public class InventoryNodeFactoryException extends GenericServiceException {

    public InventoryNodeFactoryException() {
        super();
    }

    public InventoryNodeFactoryException(String message) {
        super(message);
    }

    public InventoryNodeFactoryException(Throwable cause) {
        super(cause);
    }

    public InventoryNodeFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
