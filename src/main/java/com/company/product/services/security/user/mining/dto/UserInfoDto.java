/*
 * Carries a flat summary of one user: identity, type and state, the role with its tenant name and
 * tenant type, the user's tenant, an optional AD group and an administrator flag. Every setter
 * returns this so the object can be filled in one chained expression. Nothing is validated or
 * derived here, and each value is returned exactly as stored.
 */
package com.company.product.services.security.user.mining.dto;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;

/**
 * Has only the implicit no-argument constructor, so every field is null until its setter runs.
 */
public class UserInfoDto {

    private Long id;
    private String username;
    private String name;
    private User.TYPE userType;
    private User.STATE state;
    private Long roleId;
    /**
     * Role-side tenant data is stored apart from tenantUuid, tenantId and tenantName, and nothing
     * here keeps the two sets consistent.
     */
    private String roleName;
    private String roleTenantName;
    private Role.TENANT_TYPE roleTenantType;
    /**
     * The UUID and the numeric id are separate values; neither is derived from the other.
     */
    private String tenantUuid;
    private Long tenantId;
    private String tenantName;

    /**
     * The two AD group fields are set independently, so a name may exist without a state or the
     * reverse.
     */
    private String adGroupName;
    private ADGroup.STATE adGroupState;

    /**
     * Boxed so the flag can be unset (null) as well as true or false.
     */
    private Boolean isAdministrator;


    public Long getId() {
        return id;
    }

    public UserInfoDto setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UserInfoDto setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getName() {
        return name;
    }

    public UserInfoDto setName(String name) {
        this.name = name;
        return this;
    }

    public User.TYPE getUserType() {
        return userType;
    }

    public UserInfoDto setUserType(User.TYPE userType) {
        this.userType = userType;
        return this;
    }

    public User.STATE getState() {
        return state;
    }

    public UserInfoDto setState(User.STATE state) {
        this.state = state;
        return this;
    }

    public Long getRoleId() {
        return roleId;
    }

    public UserInfoDto setRoleId(Long roleId) {
        this.roleId = roleId;
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public UserInfoDto setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public String getRoleTenantName() {
        return roleTenantName;
    }

    public UserInfoDto setRoleTenantName(String roleTenantName) {
        this.roleTenantName = roleTenantName;
        return this;
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public UserInfoDto setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public UserInfoDto setTenantId(Long tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantName() {
        return tenantName;
    }

    public UserInfoDto setTenantName(String tenantName) {
        this.tenantName = tenantName;
        return this;
    }

    public Role.TENANT_TYPE getRoleTenantType() {
        return roleTenantType;
    }

    public UserInfoDto setRoleTenantType(Role.TENANT_TYPE roleTenantType) {
        this.roleTenantType = roleTenantType;
        return this;
    }

    public String getAdGroupName() {
        return adGroupName;
    }

    public UserInfoDto setAdGroupName(String adGroupName) {
        this.adGroupName = adGroupName;
        return this;
    }

    public ADGroup.STATE getAdGroupState() {
        return adGroupState;
    }

    public UserInfoDto setAdGroupState(final ADGroup.STATE adGroupState) {
        this.adGroupState = adGroupState;
        return this;
    }

    /**
     * Null-tolerant view: an unset flag reads as false here but as null from getAdministrator, so
     * callers of this method need no null check.
     */
    public boolean isAdministrator() {
        return Boolean.TRUE.equals(isAdministrator);
    }

    /**
     * Returns the raw value, exposing null when the flag was never set.
     */
    public Boolean getAdministrator() {
        return isAdministrator;
    }

    /**
     * Accepts null, which isAdministrator later reports as false.
     */
    public UserInfoDto setAdministrator(Boolean administrator) {
        isAdministrator = administrator;
        return this;
    }
}
