package com.company.product.updater.database;

/**
 * Failure of a database management step: opening a connection, reading or writing the database
 * settings, or running update scripts.
 */
public class DatabaseManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatabaseManagementServiceException(String message) {
        super(message);
    }

    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }

    public DatabaseManagementServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
