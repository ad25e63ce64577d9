/*
 * Exception raised by discovery operations. RefreshAllDiscoveryItemsOperation, for instance, keeps
 * the first one and rethrows it after trying every item. Each constructor passes its arguments to
 * GenericServiceException.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A Backblaze B2 discovery call (create, update, refresh, removal) failed.
 */
public class BackblazeDiscoveryServiceException extends GenericServiceException {

    /**
     * Fixed serialization id, kept at 1 for every instance.
     */
    private static final long serialVersionUID = 1L;

    public BackblazeDiscoveryServiceException() {
        super();
    }

    public BackblazeDiscoveryServiceException(String message) {
        super(message);
    }

    public BackblazeDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public BackblazeDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
