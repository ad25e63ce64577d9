/*
 * Wraps the list of groups read from Graph; the list is stored as passed, without a copy, so later
 * changes to it show through the getter.
 */
package com.company.product.libs.office365.services.graph.model.response;

import com.microsoft.graph.models.Group;

import java.util.List;

/**
 * The Microsoft 365 (unified) groups of a tenant.
 */
public class GetGroupsResponse {

    private final List<Group> groups;

    public GetGroupsResponse(final List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
