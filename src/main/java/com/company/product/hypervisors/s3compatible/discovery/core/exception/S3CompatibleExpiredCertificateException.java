package com.company.product.hypervisors.s3compatible.discovery.core.exception;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

/**
 * The certificate of the S3-compatible endpoint changed and the item does not accept new certificates automatically.
 */
public class S3CompatibleExpiredCertificateException extends Exception {

    private static final long serialVersionUID = 1L;

    private final S3CompatibleDiscoveryItem discoveryItem;

    public S3CompatibleExpiredCertificateException(S3CompatibleDiscoveryItem discoveryItem) {
        super(discoveryItem == null ? null : discoveryItem.getName());
        this.discoveryItem = discoveryItem;
    }

    public S3CompatibleDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }
}
