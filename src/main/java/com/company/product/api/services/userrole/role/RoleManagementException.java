package com.company.product.api.services.userrole.role;

/**
 * A role management API call failed.
 */
public class RoleManagementException extends Exception {

    public RoleManagementException(Throwable cause) {
        super(cause);
    }
}
