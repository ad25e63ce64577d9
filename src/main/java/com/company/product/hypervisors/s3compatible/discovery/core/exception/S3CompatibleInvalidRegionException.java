/*
 * Checked exception that carries the discovery item whose region was rejected. Its message is that
 * item's name, or null when no item is given.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

/**
 * The S3-compatible endpoint rejected the region configured on the discovery item.
 */
public class S3CompatibleInvalidRegionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final S3CompatibleDiscoveryItem discoveryItem;

    public S3CompatibleInvalidRegionException(S3CompatibleDiscoveryItem discoveryItem) {
        super(discoveryItem == null ? null : discoveryItem.getName());
        this.discoveryItem = discoveryItem;
    }

    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
