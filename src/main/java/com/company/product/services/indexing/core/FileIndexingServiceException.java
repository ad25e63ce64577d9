/*
 * Checked exception for file indexing failures whose four constructors pass the message and cause
 * straight to Exception.
 */
package com.company.product.services.indexing.core;

/**
 * Checked failure of file-system indexing of backups.
 */
public class FileIndexingServiceException extends Exception {

    public FileIndexingServiceException() {
        super();
    }

    public FileIndexingServiceException(String message) {
        super(message);
    }

    public FileIndexingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileIndexingServiceException(Throwable cause) {
        super(cause);
    }
}
