/*
 * Builds a UserAuthenticationToken with a user's granted authorities and installs it through the
 * inherited applySecurityToken. applyPermissionsToCurrentlyLoggedUser settles the two-factor
 * status, then calls collectSecurityTokensFrom. That method gives system users a copy of the
 * default authority map and gives inner users either the pre-two-factor defaults or the
 * role-derived set; every other user type is rejected. Authorities are gathered in a map keyed by
 * permission name, so a permission reached by several rules appears once.
 */
package com.company.product.services.authentication.core.operations;

import static com.company.product.PlatformConstants.DEFAULT_SYSTEM_USER_ID;
import static com.company.product.services.authentication.core.AuthenticationConstants.defaultAuthoritiesMap;
import static com.company.product.services.authentication.core.AuthenticationConstants.defaultPermissionsForAllUsers;
import static com.company.product.services.authentication.core.AuthenticationConstants.defaultPermissionsForAllUsersBeforeCompletedTwoFa;
import static com.company.product.services.authentication.core.AuthenticationConstants.permissionsMTMapping;
import static com.company.product.services.authentication.core.AuthenticationConstants.permissionsMapping;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMultitenancyModeEnabled;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.authentication.user.model.UserAuthenticationToken.TWO_FA_LOGIN_STATUS;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Operation for managing security token.
 */
@Component
public class ManageSecurityTokenOperation extends AbstractAuthenticationOperation {

    /**
     * lets apply permissions to currently logged yser.
     * 
     * then inner services will be authorized to perfom necessary oprations
     * 
     * @param user
     * @param role
     */
    public void applyPermissionsToCurrentlyLoggedUser(User user, Role role) {
        UserAuthenticationToken currentToken = AuthenticationInfoService.getUserAuthentication();
        // With no current token, the status comes from the user: two-factor enabled gives PENDING,
        // otherwise NOT_REQUIRED. An existing token keeps its own status, so re-applying
        // permissions does not reset a pending check. The enabled flag is unboxed here, so it must
        // be non-null.
        TWO_FA_LOGIN_STATUS twoFaLoginStatus = currentToken == null ?
                                    (user.getTwoFaInfo().getEnabled().booleanValue() ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING: UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED)
                                    : currentToken.getTwoFaLoginStatus();
        // The first-login date passed in is the current time, taken from the clock just as the
        // token's other date is.
        UserAuthenticationToken token = collectSecurityTokensFrom(user, AuthenticationInfoService.getCurrentTenantUuidOfUser(),
                DatetimeUtils.getCurrentDatetime(), role, twoFaLoginStatus);
        applySecurityToken(token);
    }

    /**
     * lets collect security token for the specified user and role.
     *
     * @param user
     * @param userTenantUuid
     * @param firstLoginDate
     * @param role
     * @param twoFaLoginStatus
     * @return populated security token
     */
    public static UserAuthenticationToken collectSecurityTokensFrom(User user, String userTenantUuid,
            DateTime firstLoginDate, Role role, TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
        UserAuthenticationToken token;
        // The system-user test runs first, so a user flagged both as system and inner gets the
        // system token.
        if (user.isSystemUser()) {
            token = getSystemAuthenticationToken(userTenantUuid);
        } else if (user.isInnerUser()) {

            Map<String, GrantedAuthority> grantedAuth = new HashMap<>();

            // While two-factor is pending, the role is ignored entirely and only the
            // pre-two-factor defaults are granted. Role permissions appear only in a token built
            // after the status changes.
            if (twoFaLoginStatus == TWO_FA_LOGIN_STATUS.PENDING) {
                addBeforeTwoFaPermissions(grantedAuth);
            } else {
                addRolePermissions(grantedAuth, role, userTenantUuid);
            }

            // firstLoginDate comes from the caller, while the following date argument is always
            // the current time.
            token = new UserAuthenticationToken(user.getLogin(), user.getId(), grantedAuth, user.getId(), userTenantUuid,
                    user.getEmail(), firstLoginDate, DatetimeUtils.getCurrentDatetime(), twoFaLoginStatus);
        } else {
            throw new FeatureNotSupportedException(
                    Lang.get("services.auth.security.unsupported.type"));
        }
        return token;
    }

    private static void addBeforeTwoFaPermissions(Map<String, GrantedAuthority> grantedAuth) {

        // add default permissions
        defaultPermissionsForAllUsersBeforeCompletedTwoFa.forEach(p -> grantedAuth.put(p, new SimpleGrantedAuthority(p)));
    }

    /**
     * Each role permission is added together with any internal permissions that permissionsMapping
     * lists for it. For example, a role holding X, where X maps to [Y, Z], yields X, Y and Z. The
     * defaults for all users are added even when the role is null or has no permissions.
     */
    private static void addRolePermissions(Map<String, GrantedAuthority> grantedAuth, Role role, String userTenantUuid) {

        // add role permissions
        if (role != null && !CollectionUtils.isEmpty(role.getPermissions())) {
            role.getPermissions().forEach(permission -> {
                grantedAuth.put(permission, new SimpleGrantedAuthority(permission));
                if (permissionsMapping.get(permission) != null) {
                    List<String> internalPermissions = permissionsMapping.get(permission);
                    internalPermissions.forEach(p -> grantedAuth.put(p, new SimpleGrantedAuthority(p)));
                }
            });
        }

        // add default permissions for all users
        defaultPermissionsForAllUsers.forEach(p -> grantedAuth.put(p, new SimpleGrantedAuthority(p)));

        // add default permissions for master tenant
        if (MultitenancyInfoService.isMasterTenant(userTenantUuid)) {
            // Every master-tenant user gets this permission whatever the role. After that, each
            // permissionsMTMapping key found in the role's permissions adds its mapped
            // permissions.
            grantedAuth.put("PERMISSION_MASTER_TENANT", new SimpleGrantedAuthority("PERMISSION_MASTER_TENANT"));

            Set<String> permissionsMT = permissionsMTMapping.keySet();
            permissionsMT.forEach(mp -> {
                if (role != null && role.getPermissions().contains(mp)) {
                    permissionsMTMapping.get(mp).forEach(p -> grantedAuth.put(p, new SimpleGrantedAuthority(p)));
                }

            });
        }

        // add other permissions
        if (role != null && isMultitenancyModeEnabled() && isMasterTenant(userTenantUuid)) {

            // This runs only in multitenancy mode on the master tenant, and either
            // tenant-management level grants the three viewing permissions.
            if (role.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY")
                    || role.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS")) {
                grantedAuth.put("PERMISSION_VIEW_TENANTS", new SimpleGrantedAuthority("PERMISSION_VIEW_TENANTS"));
                grantedAuth.put("PERMISSION_SHOW_TENANTS", new SimpleGrantedAuthority("PERMISSION_SHOW_TENANTS"));
                grantedAuth.put("PERMISSION_SHOW_TENANT_ADDRESS_BAR", new SimpleGrantedAuthority("PERMISSION_SHOW_TENANT_ADDRESS_BAR"));
            }
            // Managing and editing tenants needs all five full-access permissions at once. A role
            // holding tenant full access but lacking, say, repository full access gets only the
            // viewing set above.
            if (role.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS")
                    && role.getPermissions().contains("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__FULL_ACCESS")
                    && role.getPermissions().contains("PERMISSION_CONF_INVENTORY__FULL_ACCESS")
                    && role.getPermissions().contains("PERMISSION_CONF_TRANSPORTER__FULL_ACCESS")
                    && role.getPermissions().contains("PERMISSION_CONF_REPOSITORY__FULL_ACCESS")) {
                grantedAuth.put("PERMISSION_MANAGE_TENANTS", new SimpleGrantedAuthority("PERMISSION_MANAGE_TENANTS"));
                grantedAuth.put("PERMISSION_EDIT_TENANTS", new SimpleGrantedAuthority("PERMISSION_EDIT_TENANTS"));
            }
        }
        // Boolean.TRUE.equals treats a null administrator flag the same as false.
        if (role != null && Boolean.TRUE.equals(role.getAdministrator())) {
            grantedAuth.put("PERMISSION_SEND_CRM_BUNDLE", new SimpleGrantedAuthority("PERMISSION_SEND_CRM_BUNDLE"));
            grantedAuth.put("PERMISSION_SEND_USAGE_BUNDLE", new SimpleGrantedAuthority("PERMISSION_SEND_USAGE_BUNDLE"));
        }
    }

    /**
     * lets provide authentication object for system user
     *
     * @param tenantUuid
     *
     * @return authenticatio token with appropriate authorities
     */
    public static UserAuthenticationToken getSystemAuthenticationToken(String tenantUuid) {
        // The defaults are put into a fresh map sized to their entry count, so the token is not
        // handed defaultAuthoritiesMap itself.
        Map<String, SimpleGrantedAuthority> grantedAuth = new HashMap<>(defaultAuthoritiesMap.size());
        grantedAuth.putAll(defaultAuthoritiesMap);
        // System tokens carry no email and no dates, and they never require two-factor login.
        return new UserAuthenticationToken("SYSTEM", DEFAULT_SYSTEM_USER_ID, grantedAuth, DEFAULT_SYSTEM_USER_ID,
                tenantUuid, null, null, null, TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
    }
}
