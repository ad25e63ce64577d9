/*
 * Pairs one page of LDAP groups with a flag telling the caller whether further results remain.
 * Lombok generates the all-fields constructor and getters, and neither field can be reassigned.
 */
package com.company.product.services.authentication.core.ldap.call;

import com.company.product.services.authentication.core.ldap.dto.LdapGroup;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Response for getAllGroupsWithSid that includes pagination info
 */
@AllArgsConstructor
@Getter
public class GetAllGroupsWithSidResponse {

    private final List<LdapGroup> groupList;
    private final boolean hasMore;
}
