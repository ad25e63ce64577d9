/*
 * Holds the user list read from Graph; the field is final, but the list is not copied, so changes
 * to it show through the getter.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.User;

import java.util.List;

/**
 * All users of a tenant.
 */
public class GetUsersResponse {

    private final List<User> users;

    public GetUsersResponse(final List<User> users) {
        this.users = users;
    }

    public List<User> getUsers() {
        return users;
    }
}
