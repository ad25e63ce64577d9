/*
 * Carries failed Azure discovery calls as a GenericServiceException. Each constructor passes its
 * message and cause unchanged to the parent.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * An Azure discovery call (create, update, refresh, removal) failed.
 */
public class AzureDiscoveryServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public AzureDiscoveryServiceException() {
        super();
    }

    public AzureDiscoveryServiceException(String message) {
        super(message);
    }

    /**
     * AzureDiscoveryItemService and RefreshAllDiscoveryItemsOperation use this form to wrap a
     * caught failure, which stays reachable as the cause.
     */
    public AzureDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public AzureDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
