package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * The user of the file share lacks the rights to read it.
 */
public class ShareInsufficientPermissionsException extends NasDiscoveryServiceException {

    public ShareInsufficientPermissionsException(final String message) {
        super(message);
    }
}
