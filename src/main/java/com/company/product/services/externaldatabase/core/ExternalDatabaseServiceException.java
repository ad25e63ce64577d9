package com.company.product.services.externaldatabase.core;

/**
 * Failure of an external database action: testing, switching, migrating, exporting or importing.
 */
public class ExternalDatabaseServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExternalDatabaseServiceException(String message) {
        super(message);
    }

    public ExternalDatabaseServiceException(Throwable cause) {
        super(cause);
    }
}
