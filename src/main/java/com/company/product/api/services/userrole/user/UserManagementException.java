package com.company.product.api.services.userrole.user;

/**
 * A user management API call failed.
 */
public class UserManagementException extends Exception {

    public UserManagementException(Throwable cause) {
        super(cause);
    }
}
