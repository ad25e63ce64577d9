/*
 * Checked exception that every NetworkMappingManagement method declares; its four constructors
 * match those of Exception, with a message, a cause, both or neither.
 */
package com.company.product.api.services.job.networkmapping;

/**
 * Failure of a network mapping call of the console.
 */
public class NetworkMappingManagementException extends Exception {

    public NetworkMappingManagementException() {
        super();
    }

    public NetworkMappingManagementException(String message) {
        super(message);
    }

    /**
     * As with Exception, the message is taken from the cause's toString when a cause is given.
     */
    public NetworkMappingManagementException(Throwable cause) {
        super(cause);
    }

    public NetworkMappingManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
