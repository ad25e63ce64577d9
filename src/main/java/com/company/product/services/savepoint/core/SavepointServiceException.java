/*
 * Checked exception for savepoint service failures that can carry an optional REPOSITORY_RESULT
 * alongside the usual message and cause.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

public class SavepointServiceException extends Exception {

    /**
     * Set only by the message-and-REPOSITORY_RESULT constructor; every other constructor leaves it
     * null, so getRepositoryResult callers must handle null.
     */
    private final REPOSITORY_RESULT repositoryResult;

    public SavepointServiceException() {
        super();
        repositoryResult = null;
    }

    public SavepointServiceException(String message) {
        super(message);
        repositoryResult = null;
    }

    public SavepointServiceException(String message, REPOSITORY_RESULT repositoryResult) {
        super(message);
        this.repositoryResult = repositoryResult;
    }

    public SavepointServiceException(String message, Throwable cause) {
        super(message, cause);
        repositoryResult = null;
    }

    /**
     * calculateExpirationDate uses this constructor to wrap any Throwable; the message then comes
     * from the cause's toString.
     */
    public SavepointServiceException(Throwable cause) {
        super(cause);
        repositoryResult = null;
    }

    public SavepointServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        repositoryResult = null;
    }

    public REPOSITORY_RESULT getRepositoryResult() {
        return repositoryResult;
    }
}
