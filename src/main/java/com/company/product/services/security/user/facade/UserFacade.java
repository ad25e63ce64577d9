/*
 * Remote UserManagement endpoint over UsersService. Each method runs as the master tenant, list
 * and save pass the caller's tenant uuid, and failures become UserManagementException. Saving and
 * removing need the manage permission and the users-and-roles license property. Two-factor changes
 * check their own license property inside the method, and enabling users is decided by a
 * PreAuthorize expression.
 */
package com.company.product.services.security.user.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.user.UserManagement;
import com.company.product.api.services.userrole.user.UserManagementException;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * Facade for the local users of the caller's tenant (kept in the master tenant).
 */
@Service
@RemotingApiAction(UserManagement.class)
public class UserFacade implements UserManagement {

    @Autowired
    private UsersService usersService;
    @Autowired
    private LicensingService licensingService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_USER_MANAGEMENT")
    @RunAsMasterTenant
    public ListResponse<UserDto> getUsers() throws UserManagementException {
        try {
            // Lists the tenant's users that are not flagged deleted and are not the system user,
            // as DTOs.
            return new ListResponse<>(usersService.getUsers(AuthenticationInfoService.getCurrentTenantUuidOfUser()).stream()
                    .map(UserFacade::toDto).collect(Collectors.toList()));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_USERS_ROLES, value = true)
    @RunAsMasterTenant
    public UserDto saveUser(UserDto user) throws UserManagementException {
        try {
            // UsersService refuses a login held by another user not flagged deleted (ignoring
            // case), an email used by another such user, a blank login, or an id that finds no
            // user. A new user gets the caller's tenant, or none for the master tenant.
            return toDto(usersService.saveUser(user, AuthenticationInfoService.getCurrentTenantUuidOfUser()));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_USERS_ROLES, value = true)
    @RunAsMasterTenant
    public void removeUsers(Long... ids) throws UserManagementException {
        try {
            // Users are only flagged deleted, so they stay in the data.
            usersService.removeUsers(ids);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
    @RunAsMasterTenant
    public void enableTwoFa(boolean enable, Long... ids) throws UserManagementException {
        // The license check runs before the try, so whatever it throws reaches the caller
        // unwrapped rather than as a UserManagementException. It is given the requested flag.
        licensingService.assertCanDo(LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, enable, "enable");
        try {
            // UsersService skips ids that find no user, and a null id list changes nothing.
            usersService.enableTwoFa(new EnableTwoFaRequest(ids, enable));
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    /**
     * Access here comes from the allowEnableUser check of the named bean, given the authentication
     * and the ids, not from a fixed permission.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @PreAuthorize("@UserFacadeSecurityCheckService.allowEnableUser(authentication, #ids)")
    @RunAsMasterTenant
    public void enableUsers(boolean enable, Long... ids) throws UserManagementException {
        try {
            usersService.enableUsers(enable, ids);
        } catch (Throwable t) {
            throw new UserManagementException(t);
        }
    }

    private static UserDto toDto(User user) {
        // No password is set on the DTO. roleId is null when the user has no role, and a null
        // disabled flag becomes false.
        return new UserDto().setId(user.getId()).setLogin(user.getLogin()).setFullName(user.getFullName())
                .setEmail(user.getEmail()).setDescription(user.getDescription())
                .setRoleId(user.getRole() != null ? user.getRole().getId() : null)
                .setDisabled(Boolean.TRUE.equals(user.isDisabled())).setTwoFaEnabled(user.isTwoFaEnabled());
    }
}
