package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

/**
 * The certificate of the Backblaze S3 endpoint changed and the item does not accept new certificates automatically.
 */
public class BackblazeExpiredCertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final BackblazeDiscoveryItem discoveryItem;

    public BackblazeExpiredCertificateException(BackblazeDiscoveryItem discoveryItem) {
        super(discoveryItem == null ? null : discoveryItem.getName());
        this.discoveryItem = discoveryItem;
    }

    public BackblazeDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
