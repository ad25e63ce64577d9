/*
 * Carries blob container failures as a GenericServiceException. Each constructor passes its
 * message and cause unchanged to the parent.
 */
package com.company.product.hypervisors.azure.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the blob containers of an Azure storage account.
 */
public class AzureBlobContainerServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public AzureBlobContainerServiceException() {
        super();
    }

    public AzureBlobContainerServiceException(String message) {
        super(message);
    }

    /**
     * AzureBlobContainerService uses this form to wrap any Throwable from the resolver, which
     * stays reachable as the cause.
     */
    public AzureBlobContainerServiceException(Throwable cause) {
        super(cause);
    }

    public AzureBlobContainerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
