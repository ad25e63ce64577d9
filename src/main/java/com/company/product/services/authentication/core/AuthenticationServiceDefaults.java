/*
 * Tenant lifecycle callbacks that seed and clear user rows through the GenericResolver.
 * tenantEnable acts only for the master tenant: inside one gr.write block it reads every user
 * once, then adds the system user and the default administrator when that list lacks them, both
 * built by newUser. tenantRemove acts only for the other tenants and deletes the users that point
 * at the removed tenant's record. The class keeps no state beyond its two injected beans.
 */
package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The accounts the program needs from its first start: the system user (id {@link PlatformConstants#DEFAULT_SYSTEM_USER_ID},
 * which background work runs as) and, while there is no other account, the default administrator — without a
 * password, so the first visitor of the sign-in page sets the credentials ({@code AuthenticationService.configureDefaultCredentials}).
 * Made when the master tenant is enabled. A removed tenant's accounts (kept in the master database) go with it.
 */
@Service("authenticationServiceDefaults")
public class AuthenticationServiceDefaults implements TenantLifecycleAware {

    public static final String SYSTEM_LOGIN = "SYSTEM";
    public static final String DEFAULT_ADMIN_LOGIN = "admin";
    /** The built-in administrator role. */
    public static final Long ADMINISTRATOR_ROLE_ID = 1L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (!request.isMasterTenant()) {
            return;
        }
        gr.write(() -> {
            // Both checks below use this one snapshot, so a system user saved in this block is not
            // in it; the second check skips system users anyway.
            List<User> users = gr.getAll(User.class);
            boolean hasSystem = users.stream().anyMatch(User::isSystemUser);
            if (!hasSystem) {
                User system = newUser(SYSTEM_LOGIN, User.TYPE.SYSTEM).setFullName("System").setFirstLogin(false);
                system = gr.save(system);
                // A different id only raises a warning; the user stays saved with the id it got.
                if (!PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(system.getId())) {
                    alerter.l7warn("services.auth.defaults.system.user.id", system.getId(), PlatformConstants.DEFAULT_SYSTEM_USER_ID);
                }
                alerter.l7info("services.auth.defaults.system.user.created", system.getLogin());
            }
            // A user whose deleted flag is null counts as not deleted, so such a user also stops
            // the administrator from being made.
            boolean hasAccount = users.stream().anyMatch(u -> !u.isSystemUser() && !Boolean.TRUE.equals(u.getDeleted()));
            if (!hasAccount) {
                Role administrator = gr.get(Role.class, ADMINISTRATOR_ROLE_ID);
                // Over newUser's values, the administrator gets an empty full name, the
                // administrator flag, role id 1 and firstLogin true; the system user gets
                // firstLogin false.
                User admin = newUser(DEFAULT_ADMIN_LOGIN, User.TYPE.ADMIN)
                        .setFullName("")
                        .setAdministrator(true)
                        .setRole(administrator)
                        .setFirstLogin(true);
                gr.save(admin);
                alerter.l7info("services.auth.defaults.admin.created", admin.getLogin());
            }
        });
    }

    /**
     * The tenant's accounts are removed before its record, which they refer to.
     */
    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        if (request.isMasterTenant()) {
            return;
        }
        try {
            gr.write(() -> {
                // The tenant is looked up by its UUID field against the request's tid; when none
                // matches, no user is removed.
                Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, Tenant.UUID_FIELD, request.getTid());
                if (tenant != null) {
                    gr.remove(gr.getMultipleByAttribute(User.class, null, User.TENANT_FIELD, tenant));
                }
            });
        } catch (Throwable t) {
            // Any Throwable is reported through the alerter and not rethrown, so tenantRemove
            // returns normally to its caller.
            alerter.error(t);
        }
    }

    /**
     * Builds an unsaved user: enabled, not deleted, not an administrator, zero sign-ins, empty
     * description, 2FA off, with added and updated set to the same timestamp.
     */
    private static User newUser(String login, User.TYPE type) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The constructor gets 16 ASCII letters and digits from a SecureRandom, because start and
        // end of 0 with letters and numbers set limit the range to alphanumerics.
        return new User(RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom()))
                .setLogin(login)
                .setType(type)
                .setState(User.STATE.ENABLED)
                .setDeleted(false)
                .setAdministrator(false)
                .setInActiveDomain(false)
                .setLoggedInCount(0)
                .setDescription("")
                .setAdded(now)
                .setUpdated(now)
                .setTwoFaInfo(new TwoFaInfo().setEnabled(false));
    }
}
