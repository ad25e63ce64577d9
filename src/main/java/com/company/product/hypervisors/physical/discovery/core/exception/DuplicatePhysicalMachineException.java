/*
 * Exception carrying the discovery item that already holds the machine; that item's name fills the
 * localized message.
 */
package com.company.product.hypervisors.physical.discovery.core.exception;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.i18n.Lang;

/**
 * The machine is already in the inventory under another discovery item.
 */
public class DuplicatePhysicalMachineException extends PhysicalDiscoveryServiceException {

    /**
     * Marked transient, so the item is left out when the exception is serialized.
     */
    private final transient PhysicalDiscoveryItem existingDiscoveryItem;

    public DuplicatePhysicalMachineException(PhysicalDiscoveryItem existingDiscoveryItem) {
        // A null item puts an empty name in the message instead of throwing a
        // NullPointerException.
        super(Lang.get("physical.services.discovery.duplicated.machine",
                existingDiscoveryItem == null ? "" : existingDiscoveryItem.getName()));
        this.existingDiscoveryItem = existingDiscoveryItem;
    }

    /**
     * Returns null when the exception was built with a null item.
     */
    public PhysicalDiscoveryItem getExistingDiscoveryItem() {
        return existingDiscoveryItem;
    }
}
