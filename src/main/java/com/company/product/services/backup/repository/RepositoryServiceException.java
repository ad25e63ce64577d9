/*
 * Checked exception that callers must catch or declare; each constructor only forwards an optional
 * message and cause to Exception and adds no state of its own.
 */
package com.company.product.services.backup.repository;

/**
 * Checked failure of the backup repository service.
 */
public class RepositoryServiceException extends Exception {

    public RepositoryServiceException() {
        super();
    }

    public RepositoryServiceException(String message) {
        super(message);
    }

    public RepositoryServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryServiceException(Throwable cause) {
        super(cause);
    }
}
