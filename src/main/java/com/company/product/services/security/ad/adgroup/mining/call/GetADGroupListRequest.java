/*
 * Carries the filter and search options for listing AD groups, adding tenant, role, state, name
 * and user-count criteria to the user-and-role request it extends; Lombok generates getters and
 * chaining setters.
 */
package com.company.product.services.security.ad.adgroup.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetADGroupListRequest extends AbstractUserAndRoleRequest {

    private String tid;
    private String name;
    private List<Long> roleIds;
    private ADGroup.STATE state;
    private String searchName;
    private String roleName;
    private String tenantName;
    private ApiConstants.TENANT_TYPE tenantType;
    /**
     * Defaults to -1, a value no real user count can take.
     */
    private long numberOfUsers = -1;
    private List<String> tenantIds;

}
