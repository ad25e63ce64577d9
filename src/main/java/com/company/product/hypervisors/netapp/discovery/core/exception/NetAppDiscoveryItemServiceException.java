package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Reading or changing a NetApp discovery item failed.
 */
public class NetAppDiscoveryItemServiceException extends GenericServiceException {

    public NetAppDiscoveryItemServiceException(final Throwable cause) {
        super(cause);
    }
}
