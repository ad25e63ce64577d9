/*
 * Flat role summary with tenant details and a user count, built from plain fields rather than
 * holding a Role entity; only Role's two enums are reused.
 */
package com.company.product.services.security.role.mining.dto;

import com.company.product.services.security.role.core.model.Role;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RoleBasicDto
{
    private Long id;
    private String name;
    private Long numberUsers;
    private String tenantName;
    private Role.TENANT_TYPE tenantType;
    private Role.TYPE type;
    private Boolean isAdministrator;
    private String tenantUuid;
    private Long tenantId;
    private Boolean isDisabledByUnsupportedLicense;

    private Boolean isActiveDirectConnect;

    /**
     * Lombok names the getter of a wrapper Boolean field getIsAdministrator, so this adds the
     * getAdministrator name Role uses.
     */
    public Boolean getAdministrator()
    {
        return isAdministrator;
    }

    public Boolean getDisabledByUnsupportedLicense()
    {
        return isDisabledByUnsupportedLicense;
    }

    // True for administrator roles, which must not be modified.
    public boolean isPreventModification()
    {
        // Boolean.TRUE.equals treats a null flag as false without unboxing, so a null
        // isAdministrator never throws.
        return Boolean.TRUE.equals(isAdministrator);
    }

    public Boolean getActiveDirectConnect()
    {
        return isActiveDirectConnect;
    }
}
