/*
 * Remote RoleManagement endpoint over RoleService. Each method runs as the master tenant, hands
 * RoleService the caller's tenant uuid where one is needed, maps Role entities to RoleBasicInfoDto
 * and wraps any failure in RoleManagementException. Reads need the view permission. Saving and
 * removing need the manage permission and the advanced users-and-roles license property.
 */
package com.company.product.services.security.role.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.role.RoleManagement;
import com.company.product.api.services.userrole.role.RoleManagementException;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Facade for the roles of the caller's tenant (kept in the master tenant).
 */
@Service
@RemotingApiAction(RoleManagement.class)
public class RoleFacade implements RoleManagement {

    @Autowired
    private RoleService roleService;
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    @RunAsMasterTenant
    public ListResponse<RoleBasicInfoDto> getRoles() throws RoleManagementException {
        try {
            // Each visible role becomes a DTO without its permissions.
            return new ListResponse<>(roleService.getRoles(AuthenticationInfoService.getCurrentTenantUuidOfUser()).stream()
                    .map(RoleFacade::toDto).collect(Collectors.toList()));
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    @RunAsMasterTenant
    public List<String> getRolePermissions(Long id) throws RoleManagementException {
        try {
            // A role outside the caller's visible list, including a role of another tenant, is
            // reported as not found before any permission is read. The check uses the same tenant
            // filter as getRoles.
            if (roleService.getRoles(AuthenticationInfoService.getCurrentTenantUuidOfUser()).stream()
                    .noneMatch(r -> Objects.equals(r.getId(), id))) {
                throw new IllegalArgumentException("Role not found: " + id);
            }
            // The permissions are copied into a new list, so the caller never holds the entity's
            // own collection.
            return new ArrayList<>(gr.get(Role.class, id).getPermissions());
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    @RunAsMasterTenant
    public RoleBasicInfoDto saveRole(RoleBasicInfoDto role, List<String> permissions) throws RoleManagementException {
        try {
            // RoleService validates the name, the id and the permission keys, and refuses built-in
            // roles. Its localized errors arrive here wrapped in RoleManagementException.
            return toDto(roleService.saveRole(role, permissions, AuthenticationInfoService.getCurrentTenantUuidOfUser()));
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
    @RunAsMasterTenant
    public void removeRoles(Long... ids) throws RoleManagementException {
        try {
            // The ids go to RoleService as given. Built-in roles, and roles still held by users
            // not flagged deleted, are refused there.
            roleService.removeRoles(ids);
        } catch (Throwable t) {
            throw new RoleManagementException(t);
        }
    }

    /**
     * The tenant type is mapped by enum name from Role.TENANT_TYPE to ApiConstants.TENANT_TYPE,
     * and a null administrator or builtin flag becomes false. Permissions are left out;
     * getRolePermissions returns them.
     */
    private static RoleBasicInfoDto toDto(Role role) {
        return new RoleBasicInfoDto().setId(role.getId()).setName(role.getName()).setDescription(role.getDescription())
                .setTenantType(ApiConstants.TENANT_TYPE.valueOf(role.getTenantType().name()))
                .setAdministrator(Boolean.TRUE.equals(role.getAdministrator())).setBuiltin(Boolean.TRUE.equals(role.getBuiltin()));
    }
}
