package com.company.product.hypervisors.nas.discovery.core.exception;

import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;

/**
 * The file share refused the user name or password.
 */
public class ShareIncorrectCredentialsException extends NasDiscoveryServiceException {

    public ShareIncorrectCredentialsException(final String message) {
        super(message);
    }
}
