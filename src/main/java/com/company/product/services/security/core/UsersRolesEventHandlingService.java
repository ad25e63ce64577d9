/*
 * Keeps the license-driven enabled/disabled state of roles, users, Active Directory groups and
 * domains in line with what the installed license allows. A sync runs on master-tenant startup and
 * again whenever a license is installed for the master tenant; both paths call
 * updateUsersRolesGroupsState. That method reads three license capabilities and then calls the
 * change methods in a fixed order: roles first, then regular users, AD users, groups and domains.
 * Each change method builds a filter, loads the matching entities through the resolver, flips
 * their state and license flag, saves them, and raises an info alert listing their names. A
 * failure in one step goes to the alerter and does not stop the later steps.
 */
package com.company.product.services.security.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UsersRolesEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        // Only the master tenant's startup triggers this, and alerter listeners are registered
        // before the first sync runs.
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
            updateUsersRolesGroupsState();
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // License events for other tenants are ignored, so this state is only reconciled from the
        // master tenant.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) return;
        updateUsersRolesGroupsState();
    }

    private void updateUsersRolesGroupsState() {
        boolean canDoUsersRole = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, false);
        boolean canDoADIntegration = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false);
        boolean canDoCallToMotherShip = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
        // The first call covers roles that are not ActiveDirectConnect and follows the advanced
        // users-roles capability. The second covers ActiveDirectConnect roles and follows the
        // call-to-mothership capability instead.
        changeRolesState(canDoUsersRole, false, canDoCallToMotherShip);
        changeRolesState(canDoCallToMotherShip, true, canDoCallToMotherShip);
        // This is computed after the role changes, so roles disabled in this same run are
        // included. It is null when users-roles are licensed, which means no role-id restriction
        // is applied.
        List<Long> filterRoles = !canDoUsersRole ? getRoleIdsDisabledByLicense() : null;
        // If the returned list is empty, addRoleIdFilterToCriteria adds no restriction, so every
        // enabled, unflagged non-AD user with a role is disabled.
        changeUsersState(canDoUsersRole, false, filterRoles, canDoCallToMotherShip);
        // Example: users-roles=false and AD=true gives licenseSupported=false with the
        // disabled-role filter, so only AD users holding those roles are disabled.
        // Users-roles=true and AD=false gives licenseSupported=false with a null filter, so every
        // matching AD user is disabled.
        changeUsersState(canDoUsersRole && canDoADIntegration, true, (!canDoUsersRole && canDoADIntegration) ? filterRoles : null, canDoCallToMotherShip);
        changeGroupsState(canDoUsersRole && canDoADIntegration, (!canDoUsersRole && canDoADIntegration) ? filterRoles : null);
        // Domains depend only on the AD integration capability, not on users-roles.
        changeDomainsState(canDoADIntegration);
    }

    private List<Long> getRoleIdsDisabledByLicense() {
        // Loads every role currently flagged as disabled by the license, whatever its other
        // attributes.
        List<Role> roles = gr.getMultipleByAttribute(Role.class, null, new Object[]{"isDisabledByUnsupportedLicense", true});
        return roles.stream().map(Role::getId).collect(Collectors.toList());
    }

    /**
     * Changes roles whose license flag has to flip. licenseSupported=true re-enables roles that
     * were flagged; false flags roles that are not flagged yet. Administrator roles, remote-tenant
     * roles and the protected id set are never touched.
     */
    private void changeRolesState(boolean licenseSupported, boolean forActiveDirectConnect, boolean canDoCallToMotherShip) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("isAdministrator", FilterCriterion.TYPE.NEQ, true));
            cris.add(FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, Role.TYPE.REMOTE_TENANT));
            // The protected id set depends on whether multitenancy mode is on.
            cris.add(FilterCriterion.create("id", FilterCriterion.TYPE.NIN, MultitenancyInfoService.isMultitenancyModeEnabled() ? Role.PROTECTED_ROLES_MT_MODES : Role.PROTECTED_ROLES_ST_MODES));
            // The flag is matched against licenseSupported itself, not its negation, so only roles
            // still in the opposite state are selected.
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.EQ, licenseSupported));
            cris.add(FilterCriterion.create("isActiveDirectConnect", FilterCriterion.TYPE.EQ, forActiveDirectConnect));
            List<Role> roles = gr.getList(Role.class, Filter.create(cris)).getList();
            // When disabling in single-tenant mode, or when mothership calls are allowed,
            // ActiveDirectConnect and remote-tenant roles are kept out of the batch. Example: in
            // the second call licenseSupported equals canDoCallToMotherShip; when that is false
            // the test reduces to single-tenant mode, so such roles are disabled only in
            // multitenant mode.
            if (!licenseSupported && (!MultitenancyInfoService.isMultitenancyModeEnabled() || canDoCallToMotherShip))
                roles.removeIf(role -> role != null && (role.isActiveDirectConnect() || role.getType() == Role.TYPE.REMOTE_TENANT));
            // Rebuilds the permission collection as a new list with the same entries and stamps
            // the update time.
            roles.forEach(r -> r.setDisabledByUnsupportedLicense(!licenseSupported)
                    .setPermissions(Arrays.asList(r.getPermissions().toArray(new String[0])))
                    .setUpdated(DatetimeUtils.getCurrentDatetime()));
            gr.save(roles);
            // Saving runs even for an empty list, but an alert is raised only when at least one
            // role changed.
            if (CollectionUtils.isNotNullAndNotEmpty(roles)) {
                List<String> roleNames = roles.stream().map(Role::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported ? "services.license.support.users.roles" : "services.license.not.support.users.roles";
                alerter.l7info("services.role.new.license.installed", new Object[]{Lang.get(reasonKey, new Object[0]), String.join(", ", roleNames)});
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Selects users whose state is the opposite of the target and whose license flag equals
     * licenseSupported. On enabling, only users that were disabled by the license are picked, so
     * users disabled for other reasons stay disabled.
     */
    private void changeUsersState(boolean licenseSupported, boolean forADUser, List<Long> filterRoleIds, boolean canDoCallToMotherShip) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, licenseSupported ? User.STATE.DISABLED : User.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.EQ, licenseSupported));
            cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));
            // Non-AD selection also excludes administrators.
            if (forADUser) decorateCriteriaForAdUser(cris);
            else decorateCriteriaForUser(cris);
            addRoleIdFilterToCriteria(cris, filterRoleIds);
            List<User> users = gr.getList(User.class, Filter.create(cris)).getList();
            // This applies the same exemption as for roles, judged by each user's role; users
            // whose role is ActiveDirectConnect or remote-tenant keep their state.
            if (!licenseSupported && (!MultitenancyInfoService.isMultitenancyModeEnabled() || canDoCallToMotherShip)) {
                Iterator<User> iterator = users.iterator();
                while (iterator.hasNext()) {
                    Role role = iterator.next().getRole();
                    if (role != null && (role.isActiveDirectConnect() || role.getType() == Role.TYPE.REMOTE_TENANT))
                        iterator.remove();
                }
            }
            // The license flag is set together with the state change, so a later run in the
            // opposite direction can find exactly these users again.
            UserRoleUtils.setUserEnabledState(users, licenseSupported);
            users.forEach(u -> u.setDisabledByUnsupportedLicense(!licenseSupported));
            gr.save(users);
            if (CollectionUtils.isNotNullAndNotEmpty(users)) {
                List<String> usernames = users.stream().map(User::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported ? "services.license.support.users.roles" : "services.license.not.support.users.roles";
                // Unlike the role alert, names are joined without a space, and the resulting user
                // state is passed as a third argument.
                alerter.l7info("services.user.new.license.installed", new Object[]{Lang.get(reasonKey, new Object[0]), String.join(",", usernames), licenseSupported ? User.STATE.ENABLED : User.STATE.DISABLED});
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Groups follow the same selection rules as users, but without the type split and without the
     * role-based exemption.
     */
    private void changeGroupsState(boolean licenseSupported, List filterRoleIds) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, licenseSupported ? User.STATE.DISABLED : User.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.EQ, licenseSupported));
            cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));
            if (CollectionUtils.isNotNullAndNotEmpty(filterRoleIds))
                cris.add(FilterCriterion.create("role.id", FilterCriterion.TYPE.IN, filterRoleIds));
            List<ADGroup> groups = gr.getList(ADGroup.class, Filter.create(cris)).getList();
            // The target state is fixed once and is then applied to every selected group along
            // with the license flag and the update time.
            ADGroup.STATE updateState = licenseSupported ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED;
            groups.forEach(g -> g.setDisabledByUnsupportedLicense(!licenseSupported).setState(updateState).setUpdated(DatetimeUtils.getCurrentDatetime()));
            gr.save(groups);
            if (CollectionUtils.isNotNullAndNotEmpty(groups)) {
                List<String> groupNames = groups.stream().map(ADGroup::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported ? "services.license.support.users.roles" : "services.license.not.support.users.roles";
                alerter.l7info("services.group.new.license.installed", new Object[]{Lang.get(reasonKey, new Object[0]), String.join(",", groupNames), updateState});
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Domains are matched only on their state and license flag; no role criterion applies to them.
     */
    private void changeDomainsState(boolean licenseSupported) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, licenseSupported ? ADDomain.STATE.DISABLED : ADDomain.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", FilterCriterion.TYPE.EQ, licenseSupported));
            List<ADDomain> domains = gr.getList(ADDomain.class, Filter.create(cris)).getList();
            // The resolved state is applied to every selected domain together with a fresh
            // timestamp.
            ADDomain.STATE updateState = licenseSupported ? ADDomain.STATE.ENABLED : ADDomain.STATE.DISABLED;
            domains.forEach(g -> g.setDisabledByUnsupportedLicense(!licenseSupported).setState(updateState).setUpdated(DatetimeUtils.getCurrentDatetime()));
            gr.save(domains);
            if (CollectionUtils.isNotNullAndNotEmpty(domains)) {
                List<String> domainNames = domains.stream().map(ADDomain::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported ? "services.license.support.users.roles" : "services.license.not.support.users.roles";
                alerter.l7info("services.group.new.license.installed", new Object[]{Lang.get(reasonKey, new Object[0]), String.join(", ", domainNames)});
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void decorateCriteriaForAdUser(List<FilterCriterion> cris) {
        // Restricts the selection to users of the Active Directory type.
        cris.add(FilterCriterion.create("type", FilterCriterion.TYPE.EQ, User.TYPE.ACTIVE_DIRECTORY));
    }

    private void decorateCriteriaForUser(List<FilterCriterion> cris) {
        // Restricts the selection to users that are not of the Active Directory type and are not
        // administrators.
        cris.add(FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, User.TYPE.ACTIVE_DIRECTORY));
        cris.add(FilterCriterion.create("isAdministrator", FilterCriterion.TYPE.NEQ, true));
    }

    private void addRoleIdFilterToCriteria(List<FilterCriterion> cris, List filterRoleIds) {
        // A null or empty list adds no criterion, which widens the selection instead of matching
        // nothing.
        if (CollectionUtils.isNotNullAndNotEmpty(filterRoleIds))
            cris.add(FilterCriterion.create("role.id", FilterCriterion.TYPE.IN, filterRoleIds));
    }
}
