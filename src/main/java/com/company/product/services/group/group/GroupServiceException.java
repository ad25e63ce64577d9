/*
 * Signals that a job-group operation failed, either with a message or with the failure that caused
 * it.
 */
package com.company.product.services.group.group;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of an operation on job groups.
 */
public class GroupServiceException extends GenericServiceException {

    /**
     * A fixed serialization version for this exception type.
     */
    private static final long serialVersionUID = 1L;

    public GroupServiceException() {
        super();
    }

    public GroupServiceException(final String message) {
        super(message);
    }

    public GroupServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * GroupService.getByGroup uses this constructor to wrap any Throwable, keeping it as the
     * cause.
     */
    public GroupServiceException(final Throwable cause) {
        super(cause);
    }
}
