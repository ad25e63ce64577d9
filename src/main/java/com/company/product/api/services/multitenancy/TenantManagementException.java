/*
 * Checked exception for the tenant dashboard and editor calls; its four constructors hand the
 * message and cause to Exception unchanged.
 */
package com.company.product.api.services.multitenancy;

/**
 * A tenant dashboard or editor call failed.
 */
public class TenantManagementException extends Exception {

    /**
     * Fixes the serialization id, so serialized forms stay compatible while the class is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public TenantManagementException() {
        super();
    }

    public TenantManagementException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString() when the cause is not null.
     */
    public TenantManagementException(Throwable cause) {
        super(cause);
    }

    public TenantManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
