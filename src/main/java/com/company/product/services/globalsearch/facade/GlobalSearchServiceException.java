package com.company.product.services.globalsearch.facade;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A global search (query, details of a found item, file indexing) failed.
 */
public class GlobalSearchServiceException extends GenericServiceException {

    public GlobalSearchServiceException() {
        super();
    }

    public GlobalSearchServiceException(String message) {
        super(message);
    }

    public GlobalSearchServiceException(Throwable cause) {
        super(cause);
    }

    public GlobalSearchServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
