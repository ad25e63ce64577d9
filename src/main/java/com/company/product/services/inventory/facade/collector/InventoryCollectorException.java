/*
 * Exception type for failed inventory collection, built on the platform's GenericServiceException.
 * Each of its four constructors passes its message and cause straight to the matching superclass
 * constructor, so it adds no state or behaviour of its own.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Collecting inventory nodes (the tree, a search or a path) failed.
 */
public class InventoryCollectorException extends GenericServiceException {

    public InventoryCollectorException() {
        super();
    }

    public InventoryCollectorException(String message) {
        super(message);
    }

    public InventoryCollectorException(Throwable cause) {
        super(cause);
    }

    public InventoryCollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
