package com.company.product.services.hypervisor.interfaces;

/**
 * An inventory object that belongs to a discovery item (the vCenter, Hyper-V host, AWS account...
 * it was discovered through).
 *
 * @param <T> the discovery item type of the hypervisor
 */
public interface DiscoveryItemAware<T extends DiscoveryItem> {

    /** The discovery item this object was discovered through. */
    T getDiscoveryItem();
}
