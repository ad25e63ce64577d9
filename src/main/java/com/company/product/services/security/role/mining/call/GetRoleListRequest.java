/*
 * Role-list filters (tid, tids, roleName, name, tenant type and name, numberOfUsers) added to the
 * inherited sorting, paging and numberUser range; numberOfUsers starts at -1 like that range.
 */
package com.company.product.services.security.role.mining.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.security.core.call.AbstractUserAndRoleRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetRoleListRequest extends AbstractUserAndRoleRequest
{
    private String tid;
    private List<String> tids;
    private String roleName;
    private String name;
    private ApiConstants.TENANT_TYPE tenantType;
    private String tenantName;
    private long numberOfUsers = -1;
}
