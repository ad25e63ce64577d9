/*
 * Checked exception that every JobManagement method declares, so callers of the console's job
 * calls must catch it or pass it on.
 */
package com.company.product.api.services.job.management;

/**
 * Failure of a job management call of the console.
 */
public class JobManagementException extends Exception {

    public JobManagementException() {
        super();
    }

    public JobManagementException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when there is no cause.
     */
    public JobManagementException(Throwable cause) {
        super(cause);
    }

    public JobManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
