package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * The file share cannot be reached from its transporter.
 */
public class ShareUnreachableException extends NasDiscoveryServiceException {

    public ShareUnreachableException(final String message) {
        super(message);
    }
}
