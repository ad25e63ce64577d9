/*
 * Manages Active Directory groups kept in a generic resolver: it lists groups, enables or disables
 * them, deletes them, assigns roles, answers tenant and parent reference checks and purges groups
 * already flagged deleted. Enable, disable and delete first expand the requested ids to each group
 * plus all its descendants. Those three and role assignment then gather lock requests for the
 * groups and their users, lock them in one call, assert the lock, save, write an l7info alert and
 * unlock in a finally block. Mutators and reference checks wrap any failure in
 * AdGroupServiceException, while getGroupBySid and getAddedGroupsByDomain report errors to the
 * alerter and return null.
 */
package com.company.product.services.security.ad.adgroup.core;

import static com.company.product.services.security.UserRoleUtils.getLockRequests;
import static com.company.product.services.security.UserRoleUtils.markDeletedForADGroups;
import static com.company.product.services.security.UserRoleUtils.markDeletedUsers;
import static com.company.product.services.security.UserRoleUtils.setUserEnabledState;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.call.AssignRoleForADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DeleteADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.call.DisableADGroupsRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.core.operation.CanRemoveADGroupOperation;
import com.company.product.services.security.core.integration.ADGroupReferenceAware;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ADGroupService implements TenantReferenceAware, ADGroupReferenceAware {

    /**
     * Resolver used for every read, save and remove in this service.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Receives the info alerts of each operation and the errors swallowed by removeDeletedGroups
     * and the lookup helpers.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    protected LockService lockService;

    /**
     * Decides, group by group, whether removeDeletedGroups may physically remove a group.
     */
    @Autowired
    CanRemoveADGroupOperation canRemoveADGroupOperation;

    /**
     * Used only to find the ids of enabled domains in getAllGroups.
     */
    @Autowired
    private ADDomainService adDomainService;

    /**
     * @param tid tenant id
     * @return A list of the groups with a role in enabled domains, limited to the tenant with tid if given
     * @throws AdGroupServiceException Threw exception if cannot get the Tenant
     *                                 by parameter or the lookup fails
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getAllGroups(String tid) throws AdGroupServiceException {
        // The missing-tenant exception thrown below is also caught by this block, so callers get
        // it wrapped as the cause of a second AdGroupServiceException.
        try {
            Tenant tenant = null;
            // A null or empty tid skips the tenant lookup, so groups of every tenant are returned.
            if (StringUtils.isNotEmpty(tid)) {
                tenant = gr.getSingleByAttribute(Tenant.class,
                        null, "uuid", tid);
                if (tenant == null) {
                    throw new AdGroupServiceException(Lang.get("services.ad.group.cannot.get.tenant"));
                }
            }

            List<ADDomain> adDomains = adDomainService.getDomainByStates(Collections.singletonList(ADDomain.STATE.ENABLED));
            // Returning here means no IN criterion is ever built over an empty id list.
            if (adDomains.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> domainIds = adDomains.stream().map(ADDomain::getId).collect(Collectors.toList());
            // Capacity 0 is only a sizing hint; the list grows as criteria are added.
            List<FilterCriterion> cris = new ArrayList<>(0);
            cris.add(FilterCriterion.create("adDomain.id", FilterCriterion.TYPE.IN, domainIds));
            cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));

            if (tenant != null) {
                cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant));
            }

            return gr.getList(ADGroup.class, Filter.create(cris)).getList();
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void disableADGroups(DisableADGroupsRequest request) throws AdGroupServiceException {
        // Stays null when a failure happens before locking, and the finally block still passes it
        // to unlock.
        LockContainer lockContainer = null;
        List<User> allUsers = new ArrayList<>();
        try {
            // Holds descendants before each requested group; a group that is also a descendant of
            // another requested id appears twice and so is locked, updated and named twice.
            List<ADGroup> adGroups = getAllGroups(request.getIds());
            //Fetch lock request
            String tokenLangOwner = request.isEnable() ?
                    "services.ad.group.lock.group.enable" : "services.ad.group.lock.group.disable";
            // Group lock requests come first; the loop appends user lock requests to the same list
            // so everything is locked in a single call.
            List<LockRequest> lockRequests = getLockRequests(adGroups, toLockOwner(Lang.get(tokenLangOwner))
                    , request.isEnable() ? LOCK_REASON.ENABLE : LOCK_REASON.DISABLE);
            // Skipped DELETED groups stay in adGroups, so they are still locked, saved and named
            // in the alert, just without a state change.
            for (ADGroup group : adGroups) {
                // Groups already marked deleted keep their state until they are removed.
                if (group.getState() == ADGroup.STATE.DELETED) {
                    continue;
                }
                //Set new state and updated date
                group.setState(request.isEnable() ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED)
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                //Fetch user
                List<User> users = gr.getMultipleByAttribute(User.class, null, "adGroup", group,
                        "state", request.isEnable() ? User.STATE.DISABLED : User.STATE.ENABLED);
                // Only users in the opposite state were fetched, e.g. enabling collects DISABLED
                // users; users in any other state are neither locked nor changed.
                allUsers.addAll(users);
                //Fetch lock request
                lockRequests.addAll(getLockRequests(users, toLockOwner(Lang.get("services.user.lock.disable")),
                        request.isEnable() ? LOCK_REASON.ENABLE : LOCK_REASON.DISABLE));
            }
            //Lock groups and users
            lockContainer = lockService.lock(lockRequests, null);
            // Groups already carry their new state in memory, but the explicit saves below run
            // only once this check passes.
            LockUtils.assertLocked(lockContainer);

            //Set all user
            setUserEnabledState(allUsers, request.isEnable());

            // Groups are saved before users; both saves share the method's transaction, which
            // rolls back on any Throwable.
            gr.save(adGroups);
            gr.save(allUsers);
            // The alert receives comma-joined group names and user logins, e.g. groups A and B
            // with user u1 give "A,B" and "u1"; with no users the second value is empty.
            String tokenLang = request.isEnable() ? "services.ad.group.user.enabled" : "services.ad.group.user.disabled";
            //Write alert
            alerter.l7info(tokenLang, adGroups.stream().map(ADGroup::getName).collect(Collectors.joining(",")),
                    CollectionUtils.isNotEmpty(allUsers) ? allUsers.stream().map(User::getLogin).collect(Collectors.joining(",")) : "");
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        } finally {
            // Runs on success and on failure, so locks taken above are always handed back.
            lockService.unlock(lockContainer);
        }
    }

    /*
     * Delete the given groups with their child groups and users
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void deleteADGroups(DeleteADGroupsRequest request) throws AdGroupServiceException {
        // Same lifecycle as in disableADGroups: null until lock returns, always passed to unlock.
        LockContainer lockContainer = null;
        //Mark all user deleted
        List<User> deleteUsers = new ArrayList<>();
        try {
            // Deleting a group therefore also deletes its whole subtree, descendants listed before
            // their ancestors.
            List<ADGroup> adGroups = getAllGroups(request.getIds());
            //Fetch lock group
            List<LockRequest> lockRequests = getLockRequests(adGroups, toLockOwner(Lang.get("services.ad.group.lock.group.delete")),
                    LOCK_REASON.DELETE);
            // Unlike disable, no state filter applies: every user of every group, including groups
            // already deleted, is collected and locked.
            for (ADGroup group : adGroups) {
                //Get all user
                List<User> users = gr.getMultipleByAttribute(User.class, null, "adGroup", group);
                //fetch lock user
                lockRequests.addAll(getLockRequests(users, toLockOwner(Lang.get("services.user.lock.delete")),
                        LOCK_REASON.DELETE));
                deleteUsers.addAll(users);
            }
            //Lock user or group
            lockContainer = lockService.lock(lockRequests, null);
            // The marking and saving below happen only after every group and user lock is held.
            LockUtils.assertLocked(lockContainer);

            //Do action
            markDeletedForADGroups(adGroups, false);
            markDeletedUsers(deleteUsers, false);

            // Entities are saved with their new marks, not removed; physical removal of groups is
            // done by removeDeletedGroups.
            gr.save(adGroups);
            gr.save(deleteUsers);

            //Write Alert
            alerter.l7info("services.ad.group.user.deleted",
                    adGroups.stream().map(ADGroup::getName).collect(Collectors.joining(",")),
                    CollectionUtils.isNotEmpty(deleteUsers) ? deleteUsers.stream().map(User::getLogin).collect(Collectors.joining(",")) : "");
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void assignRoleForADGroups(AssignRoleForADGroupsRequest request) throws AdGroupServiceException {
        //Override role for all users
        LockContainer lockContainer = null;

        try {
            // Looked up before the groups so the same Role instance is set on every group and
            // user.
            Role role = gr.get(Role.class, request.getRoleId());
            // Only the requested groups are loaded; unlike disable and delete, descendants keep
            // their current role.
            List<ADGroup> adGroups = gr.get(ADGroup.class, request.getIds());
            //Fetch lock group
            List<LockRequest> lockRequests = getLockRequests(adGroups,
                    toLockOwner(Lang.get("services.ad.group.lock.group.assign.role")), LOCK_REASON.EDIT);
            List<User> users = new ArrayList<>();
            // Collects each group's users in any state and sets the group's role in memory.
            adGroups.forEach(adGroup -> {
                users.addAll(gr.getMultipleByAttribute(User.class, null, "adGroup", adGroup));
                adGroup.setRole(role).setUpdated(DatetimeUtils.getCurrentDatetime());
            });
            //Fetch lock request
            lockRequests.addAll(getLockRequests(users, toLockOwner(Lang.get("services.ad.group.lock.group.assign.role")),
                    LOCK_REASON.EDIT));
            // Users get the role in memory before locking; the saves are the step that waits for
            // assertLocked.
            users.forEach(user -> user.setRole(role).setUpdated(DatetimeUtils.getCurrentDatetime()));

            lockContainer = lockService.lock(lockRequests, null);
            LockUtils.assertLocked(lockContainer);
            gr.save(adGroups);
            gr.save(users);

            //Write alert
            alerter.l7info("services.ad.group.user.assign.role", adGroups.stream().map(ADGroup::getName).collect(Collectors.joining(",")),
                    CollectionUtils.isNotEmpty(users) ? users.stream().map(User::getLogin).collect(Collectors.joining(",")) : "",
                    role.getName());
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @Override
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getReferences(Tenant tenant) throws AdGroupServiceException {
        try {
            // Only ENABLED groups of the tenant count as references; disabled or deleted groups
            // are ignored.
            return gr.getMultipleByAttribute(ADGroup.class, null, "tenant", tenant, "state",
                    ADGroup.STATE.ENABLED);
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    @Override
    @RunAsMasterTenant
    public boolean hasReferences(final ADGroup group) throws AdGroupServiceException {
        try {
            // True when at least one group, in any state, has this group as its parent.
            return gr.getInstanceCount(ADGroup.class, null, "parent", group) > 0;
        } catch (Throwable t) {
            throw new AdGroupServiceException(t);
        }
    }

    /**
     * Remove all deleted AD groups that can be removed, child groups first
     */
    public void removeDeletedGroups() {
        // No transaction or master-tenant annotation here, and failures are only reported through
        // the alerter, never rethrown to the caller.
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, ADGroup.STATE.DELETED));
            cris.add(FilterCriterion.create("isDeleted", FilterCriterion.TYPE.EQ, true));
            // The first phase handles only non-root groups; roots are handled once the child
            // passes are done.
            cris.add(FilterCriterion.create("parent", FilterCriterion.TYPE.NOT_NULL));

            List<ADGroup> deletedGroups = gr.getList(ADGroup.class, Filter.create(cris)).getList();

            int numberGroupRemoved;
            // Repeats passes while groups remain and the last pass removed at least one, so a
            // group freed by removing its children gets another try. Example: root R, A under R, B
            // under A, with A and B deleted; if A can go only once B is gone, pass one removes B,
            // pass two removes A, and pass three removes nothing and stops.
            do {
                numberGroupRemoved = 0;

                for (ADGroup group : deletedGroups) {

                    if (canRemoveADGroupOperation.run(group)) {
                        gr.remove(group);
                        alerter.l7info("services.user.group.remove.ad.group", group.getName(), group.getId());
                        numberGroupRemoved++;
                    }
                }

                //Refresh list
                deletedGroups =  gr.getList(ADGroup.class, Filter.create(cris)).getList();
            } while (CollectionUtils.isNotEmpty(deletedGroups) && numberGroupRemoved > 0);

            //Handle root node
            List<ADGroup> parents = gr.getMultipleByAttribute(ADGroup.class, null, "state", ADGroup.STATE.DELETED,
                    "isDeleted", true, "parent", null);

            // Root groups flagged deleted are tried exactly once, after all removable descendants
            // are gone.
            for (ADGroup group : parents) {

                if (canRemoveADGroupOperation.run(group)) {
                    gr.remove(group);
                    alerter.l7info("services.user.group.remove.ad.group", group.getName(), group.getId());
                    numberGroupRemoved++;
                }
            }
            // Only written when both phases finish without an exception.
            alerter.l7info("services.user.group.finish.remove.groups");
        } catch (Throwable t) {
            // Any failure ends the purge early; groups removed before it are not restored by this
            // method.
            alerter.error(t);
        }
    }

    /**
     * Get enabled AD groups of the domain by name, ignoring case
     *
     * @return AD Groups
     */
    public List<ADGroup> getGroupsByNames(List<String> groupNames, ADDomain adDomain) {
        // Collects at most one group per name, in input order; names without a match are skipped,
        // so ["Admins","missing"] yields one group, and a repeated name yields its group twice.
        List<ADGroup> candidates = new ArrayList<>();

        List<FilterCriterion> cris = new ArrayList<>();
        for (String groupName : groupNames) {
            // Cleared on each pass because the list is reused for the next name's criteria.
            cris.clear();
            cris.add(FilterCriterion.create("adDomain", FilterCriterion.TYPE.EQ, adDomain));
            cris.add(FilterCriterion.create("name", FilterCriterion.TYPE.IEQ, groupName));
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, ADGroup.STATE.ENABLED));

            // Matching is case-insensitive and limited to enabled groups of this domain; if
            // several match, the first returned is used.
            List<ADGroup> list = gr.getList(ADGroup.class, Filter.create(cris)).getList();
            if (!CollectionUtils.isEmpty(list)) {
                candidates.add(list.get(0));
            }
        }
        return candidates;
    }

    /**
     * Get AD Group by SID
     * @return Ad Group
     */
    public ADGroup getGroupBySid(String sid) {
        // Returns null both when no group has the sid and when the lookup fails, since failures
        // are only reported to the alerter.
        try {
            return gr.getSingleByAttribute(ADGroup.class, null, "sid", sid);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * get added groups
     * @return An list of AD group which have role
     */
    public List<ADGroup> getAddedGroupsByDomain(ADDomain adDomain) {
        // Selects enabled groups of the domain that have a role; an error yields null, while no
        // match yields an empty list.
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("adDomain", FilterCriterion.TYPE.EQ, adDomain));
            cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, ADGroup.STATE.ENABLED));
            cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(ADGroup.class, Filter.create(cris)).getList();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Check if a AD group is disabled
     * @param stateADGroup AD group state
     * @param adDomainState AD domain state
     * @param isRoleDisabledByUnsupportedLicense Do the role of AD Role is not supported by applied license
     * @return true/false if the group is disabled
     */
    public boolean isDisabledADGroup(ADGroup.STATE stateADGroup,
                                       ADDomain.STATE adDomainState,
                                       boolean isRoleDisabledByUnsupportedLicense) {
        // Any one condition is enough, e.g. an ENABLED group in a DISABLED domain counts as
        // disabled; null states match neither constant.
        return ADGroup.STATE.DISABLED == stateADGroup || ADDomain.STATE.DISABLED == adDomainState || isRoleDisabledByUnsupportedLicense;
    }

    private LockOwner toLockOwner(String actionName) {
        // Embeds the localized action name into the base lock-owner message shown for the lock.
        return LockOwner.create(Lang.get("services.ad.group.lock.owner.base", actionName));
    }

    /**
     * For each requested group, adds its descendants and then the group itself; with R having
     * children C1 and C2, and C1 having child G, ids [R] give [C1, C2, G, R].
     */
    private List<ADGroup> getAllGroups(Long[] ids) {
        List<ADGroup> requestedGroups = gr.get(ADGroup.class, ids);
        List<ADGroup> adGroups = new ArrayList<>();
        for (ADGroup group : requestedGroups) {
            adGroups.addAll(getAllChildren(group));
            adGroups.add(group);
        }
        return adGroups;
    }

    /**
     * Direct children come first, then each child's own descendants in turn; parent links must not
     * form a cycle, or the recursion never ends.
     */
    private List<ADGroup> getAllChildren(ADGroup group) {
        List<ADGroup> children = gr.getMultipleByAttribute(ADGroup.class, null, "parent", group);
        List<ADGroup> result = new ArrayList<>(children);
        for (ADGroup child : children) {
            result.addAll(getAllChildren(child));
        }
        return result;
    }
}
