/*
 * Flat holder for one AD group's summary: its id, name and state, a user count, and details of its
 * role, tenant and domain, with Lombok-generated getters and chaining setters.
 */
package com.company.product.services.security.ad.adgroup.mining.dto;

import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADGroupInfoDto {

    private Long id;
    private String name;
    private ADGroup.STATE state;
    private Long numberUsers;
    private Long roleId;
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;
    private ADDomain.STATE adDomainState;
    /**
     * A boxed Boolean, so it stays null until set, unlike a primitive flag that would start as
     * false.
     */
    private Boolean isRoleDisabledByUnsupportedLicense;

}
