/*
 * Mirrors each enabled Active Directory domain into local ADGroup and User records.
 * synchronizeActiveDirectory loops over the enabled domains and, for each one, opens an
 * authenticated LDAP connection and fetches the integrated groups. Then, holding an exclusive edit
 * lock on the domain, it runs a fixed sequence: clear parents, soft-delete or rename local groups,
 * create or revive groups, rebuild parent-child links, remove users missing from the directory,
 * prune integrated group names, and optionally resolve nested-group users. A failure in one domain
 * is alerted, and that domain's lock and connection are released before the next domain starts.
 * The steps share state only through the inherited repository gr, the lock service and the
 * alerter.
 */
package com.company.product.services.security.ad.core;

import com.company.product.services.authentication.core.AdUserResolutionService;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.AbstractActiveDirectoryService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectoryService extends AbstractActiveDirectoryService {
    /**
     * Upper bound for a group's descriptive path. A parent-based path longer than this falls back
     * to domain\group in buildDescriptiveName.
     */
    private static final int DESCRIPTIVE_NAME_MAX_LENGTH = 1024;

    /**
     * Used only in resolveNestedGroupUsers, to merge nested groups into an account and to resolve
     * that account to a local user.
     */
    @Autowired
    private AdUserResolutionService adUserResolutionService;

    /**
     * Used only for the case-insensitive login lookup in findExistingAdUser.
     */
    @Autowired
    private UserService userService;
    

    /**
     * Although it declares AdGroupServiceException, the method catches every Throwable raised
     * inside it and sends it to the alerter, so callers see failures only as alerts.
     */
    public void synchronizeActiveDirectory() throws AdGroupServiceException {
        try {
            List<ADDomain> adDomains = getADDomainActive();
            // Null means either no ADDomain rows exist or none is enabled. In both cases no
            // summary is logged.
            if (adDomains == null) {
                return;
            }
            // Collects one summary across all domains; it is emitted as a single l7info at the
            // end.
            StringBuilder logStr = new StringBuilder();
            logStr.append(Lang.get("services.ad.sync.ad.starts"));
            for (ADDomain adDomain : adDomains) {
                // Both are declared outside the try so the finally block can release them. If the
                // failure happens before locking, lockDomain is still null when it is passed to
                // unlock.
                LdapConnection connection = null;
                LockResult lockDomain = null;
                try {
                    // A domain with no stored password is skipped silently, and no connection is
                    // attempted for it.
                    if (adDomain == null || adDomain.getPassword() == null) {
                        continue;
                    }
                    logStr.append(Lang.get("services.ad.sync.ad.starts.each.domain", adDomain.toString()));
                    // Throws AdGroupServiceException when no controller is reachable or the
                    // credentials are rejected; the per-domain catch below then handles it.
                    connection = createLdapConnection(adDomain);
                    // All directory reads for groups happen before the lock is taken, so the lock
                    // covers only the local updates that follow.
                    List<LdapGroup> domainGroups = fetchGroups(connection,
                            LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups()));
                    // Maps each child group name to its parent name; updateGroupRelationships
                    // consumes this map.
                    Map<String, String> childParents = extractParentGroups(domainGroups);

                    //pessimistic locking - go to data set and update it in a transactional manner
                    lockDomain = lockExclusively(adDomain, toLockOwner(Lang.get("services.ad.sync.lock.fetch.data")),
                            LockingConstants.LOCK_REASON.EDIT);
                    // Must run first: it clears every parent link, so the relationships are
                    // rebuilt from scratch later in this sequence.
                    Collection<ADGroup> localGroups = resetADGroupsInDomain(adDomain);
                    // createLocalGroups fills this list; updateGroupRelationships reads it only to
                    // decide which "added to group" messages to log.
                    List<String> groupsAddedSid = new ArrayList<>();
                    // This step and createLocalGroups both work on the same localGroups collection
                    // returned by the reset.
                    markLocalGroupsDeletedAndUpdateInfoGroups(domainGroups, localGroups);
                    createLocalGroups(adDomain, domainGroups, localGroups, groupsAddedSid);
                    // Gives a SID for each directory group name. It is the fallback when a lookup
                    // by name finds no local group.
                    Map<String, String> mapsSid = getMapGroupNameAndSid(domainGroups);
                    updateGroupRelationships(adDomain, childParents, groupsAddedSid, mapsSid);
                    deleteUsers(connection, adDomain);
                    // Rewrites the domain's integrated-group list. This run has already used the
                    // old list for fetchGroups.
                    removeInvalidGroups(connection, adDomain);

                    // Expand nested group memberships into local AD-backed users; users that no longer resolve are deprovisioned.
                    resolveNestedGroupUsers(connection, adDomain);

                    logStr.append(Lang.get("services.ad.sync.done.for.each.domain", adDomain.getDomainName()));
                } catch (Throwable t) {
                    alerter.error(t);
                } finally {
                    // Releases the lock before closing the connection, whichever step failed.
                    lockService.unlock(lockDomain);
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
            logStr.append(Lang.get("services.ad.sync.done"));
            alerter.l7info(logStr.toString(), new Object[0]);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Loads every group of the domain, clears its parent, and drops the role of groups already in
     * DELETED state. It then saves them and returns the saved collection, which the later steps
     * work on instead of the loaded list.
     */
    private Collection<ADGroup> resetADGroupsInDomain(ADDomain adDomain) {
        List<ADGroup> localGroups = gr.getMultipleByAttribute(ADGroup.class, null, new Object[] { "adDomain", adDomain });
        for (ADGroup localGroup : localGroups) {
            localGroup.setParent(null);
            // Groups that are not deleted keep their role through the reset.
            if (localGroup.getRole() != null && ADGroup.STATE.DELETED == localGroup.getState()) {
                localGroup.setRole(null);
            }
        }
        return gr.save(localGroups); //save and detached object
    }

    private List<ADDomain> getADDomainActive() {
        // The count check returns early without an error alert when no domain was ever configured.
        // Only "rows exist but none enabled" raises the error below.
        if (gr.getInstanceCount(ADDomain.class) == 0) {
            return null;
        }

        List<ADDomain> adDomainList = gr.getMultipleByAttribute(ADDomain.class, null,
                new Object[] { "state", ADDomain.STATE.ENABLED });
        if (CollectionUtils.isNullOrEmpty(adDomainList)) {
            alerter.l7error("services.ad.domain.data.no.active.domain", new Object[0]);
            return null;
        }
        alerter.l7info("services.ad.sync.domain.dump",
                new Object[] { CollectionUtils.toString(adDomainList.stream().map(ADDomain::toString).collect(Collectors.toList())) });
        return adDomainList;
    }

    /**
     * Create an authenticated connection to a domain controller of the given domain.
     */
    private LdapConnection createLdapConnection(ADDomain adDomain) throws AdGroupServiceException {
        // Kept outside the try so the catch can close a connection if one was obtained.
        LdapConnection connection = null;
        // Stays empty only when a connection is returned. The finally block passes it to
        // updateAdDomainConnectionStateAndAlert on both success and failure.
        String alertDescription = "";
        try {
            // Picks a server from the domain name, preferred DC and LDAPS flag; null means none
            // could be reached.
            String ldapServer = ldapManagementService.getLdapServer(adDomain.getDomainName(), adDomain.getPreferredDc(), adDomain.isUseLdaps());
            if (ldapServer == null) {
                // firstNonBlank names the domain in the alert, or the preferred DC when the domain
                // name is blank.
                alerter.l7error("services.ad.cannot.start.due.to.connection.error", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.controller.not.reachable");
                // This throw is caught by the method's own catch. Because alertDescription is
                // already set, defaultIfEmpty keeps the localized text instead of t.toString().
                throw new AdGroupServiceException(alertDescription);
            }
            LdapAuthenticateResponse response = ldapManagementService
                    .authenticate(new LdapConnectionInfo(ldapServer, adDomain.getDomainName(),
                            adDomain.getUserName(), adDomain.getPassword(), ldapManagementService.getFollowReferralsModeOption()));
            if (!response.isSuccess()) {
                alerter.l7error("services.ad.cannot.start.due.to.incorrect.credentials", StringUtils.firstNonBlank(adDomain.getDomainName(), adDomain.getPreferredDc()));
                alertDescription = Lang.get("services.auth.ad.login.domain.invalid.credentials");
                // The exception carries the directory's reason, while the recorded description is
                // the localized invalid-credentials text.
                throw new AdGroupServiceException(response.getReason());
            }
            connection = response.getConnection();
            alerter.l7info("services.auth.ad.login.domain.controller.connect.successfully", adDomain.getDomainName(), adDomain.getPreferredDc());
            return connection;
        } catch (Throwable t) {
            // Only failures that did not set a description, such as one thrown by authenticate
            // itself, fall back to the exception text.
            alertDescription = StringUtils.defaultIfEmpty(alertDescription, t.toString());
            if (connection != null) {
                connection.close();
            }
            // Every failure leaves as an AdGroupServiceException wrapping the cause.
            throw new AdGroupServiceException(t);
        } finally {
            updateAdDomainConnectionStateAndAlert(adDomain, alertDescription);
        }
    }

    /**
     * Handles one parent per pass of the while loop: sort the parents, take the first one found
     * locally, attach all its children, then remove that parent and the attached children. It
     * breaks and re-sorts on the next pass. If no parent in a pass is found, the for loop ends
     * with parents unchanged and the pass only uses up one iteration.
     */
    private void updateGroupRelationships(ADDomain adDomain, Map<String, String> childParents, List<String> groupsAddedSid, Map<String, String> mapsSid) {
        alerter.l7info("services.ad.sync.update.parent.relationship.start");
        // child groups
        Set<String> children = childParents != null ? childParents.keySet() : new HashSet<>();
        // list parent groups
        List<String> parents = childParents != null ? childParents.values().stream().distinct().collect(Collectors.toList()) : new ArrayList<>();
        // Holds lower-cased names, which is why children are checked with toLowerCase below.
        Set<String> cycleBreakGroups = findCycleBreakGroups(childParents);
        // make sure that the number of iteration does not exceed number of
        // parent groups. In case of circular group assignment, this number will prevent forever loop
        int maxNumIterate = parents.size();
        while (!parents.isEmpty() && maxNumIterate > 0) {
            // Sorted again on every pass because children shrinks after each processed parent.
            UserRoleUtils.sortAdGroupByLevel(parents, children);

            // assume that the parent group is sorted by level
            for (String parent : parents) {
                // Looks up by name first, then by the SID mapped from that name; a parent missing
                // both ways is skipped.
                ADGroup parentGroup = gr.getSingleByAttribute(ADGroup.class, null,
                        new Object[] { "name", parent, "adDomain", adDomain });
                if (parentGroup == null) {
                    alerter.l7warn("services.ad.sync.cannot.find.parent.group.with.name", parent, adDomain.getName());
                    if (parent == null || mapsSid.get(parent) == null) {
                        continue;
                    }
                    parentGroup = gr.getSingleByAttribute(ADGroup.class, null,
                            new Object[] { "sid", mapsSid.get(parent), "adDomain", adDomain });
                    if (parentGroup == null) {
                        continue;
                    }
                }
                List<ADGroup> beUpdated = new ArrayList<>();
                for (String child : children) {
                    // The recorded parent of a child is compared to the current parent
                    // case-insensitively.
                    if (childParents.get(child).equalsIgnoreCase(parent)) {
                        ADGroup childGroup = gr.getSingleByAttribute(ADGroup.class, null,
                                new Object[] { "name", child, "adDomain", adDomain });
                        if (childGroup == null) {
                            alerter.l7warn("services.ad.sync.cannot.find.group.with.name", child, adDomain.getName());
                            if (child == null || mapsSid.get(child) == null) {
                                continue;
                            }
                            childGroup = gr.getSingleByAttribute(ADGroup.class, null,
                                    new Object[] { "sid", mapsSid.get(child), "adDomain", adDomain });
                            if (childGroup == null) {
                                continue;
                            }
                        }
                        // Skip parent assignment for circular relationships
                        if (cycleBreakGroups.contains(child.toLowerCase())) {
                            alerter.l7warn("services.ad.sync.skip.circular.group.relationship",
                                childGroup.getName(), parent);
                            childGroup.setDescriptiveName(adDomain.getName() + "\\" + childGroup.getName())
                                .setParent(null);
                            beUpdated.add(childGroup);
                            continue;
                        }
                        // Example: with parent descriptive name CORP\Admins, child Ops becomes
                        // CORP\Admins\Ops under that parent.
                        childGroup.setDescriptiveName(buildDescriptiveName(adDomain, parentGroup, childGroup))
                                .setParent(parentGroup);

                        // check if group is added for the FIRST time
                        // if added for the first time:
                        // 1) new child group will be assigned
                        // to a specific role and tenant before writing data to database
                        if (UserRoleUtils.isGroupNotAddedBefore(childGroup)) {
                            // Role and tenant are copied from the parent only on first addition;
                            // groups added before keep their own.
                            childGroup.setRole(parentGroup.getRole()).setTenant(parentGroup.getTenant());
                        }
                        beUpdated.add(childGroup);

                        if (groupsAddedSid.contains(childGroup.getSid())) {
                            alerter.l7info("services.ad.sync.group.added.to.group", childGroup.getName(), parentGroup.getName());
                        }
                    }
                }
                // Saves all children of this parent in one batch, even when the batch is empty.
                gr.save(beUpdated);
                beUpdated.forEach(item -> children.remove(item.getName()));
                parents.remove(parent);
                // Stops after the first parent found, so the next pass re-sorts the remaining
                // parents.
                break;
            }
            // decrease number of iteration by 1
            maxNumIterate--;
        }// loop to assign parent-child relationship
        alerter.l7info("services.ad.sync.updating.parent.for.groups.finish");
        // Parents left over were either never found locally or not reached before the iteration
        // cap ran out.
        if (parents.size() > 0) {
            alerter.l7warn("services.ad.sync.parent.groups.not.processed.completely",
                    parents.stream().filter(Objects::nonNull).collect(Collectors.joining(",")));
        }
    }

    /**
     * Example: parent CORP\Admins plus child Ops gives CORP\Admins\Ops (15 chars). If the result
     * exceeds 1024 chars, the name falls back to the domain name, a backslash and the child name.
     */
    private String buildDescriptiveName(ADDomain adDomain, ADGroup parentGroup, ADGroup childGroup) {
        String descriptiveName = parentGroup.getDescriptiveName() + "\\" + childGroup.getName();
        if (descriptiveName.length() <= DESCRIPTIVE_NAME_MAX_LENGTH) {
            return descriptiveName;
        }

        alerter.l7warn("services.ad.sync.descriptive.name.too.long", childGroup.getName(), parentGroup.getName());
        return adDomain.getName() + "\\" + childGroup.getName();
    }

    /**
     * Matches local groups to directory groups by SID. A match with a different name is renamed. A
     * local group with no match has its users marked and saved, and the group is soft-deleted.
     * Deletions and renames are saved as separate batches.
     */
    private void markLocalGroupsDeletedAndUpdateInfoGroups(List<LdapGroup> domainGroups, Collection<ADGroup> localGroups) {
        List<ADGroup> groupsToBeDeleted = new ArrayList<>();
        List<ADGroup> groupsToUpdate = new ArrayList<>();
        alerter.l7info("services.ad.sync.mark.deleted.group.start");
        for (ADGroup localGroup : localGroups) {
            // A linear scan per local group, so the cost grows with local groups times directory
            // groups.
            Optional<LdapGroup> first = domainGroups.stream().filter(domainGroup -> localGroup.getSid().equals(domainGroup.getSid())).findFirst();
            if (first.isPresent()) {
                if (!first.get().getName().equals(localGroup.getName())) {
                    // update the changed group name
                    alerter.l7info("services.ad.sync.group.change.name", localGroup.getName(), localGroup.getSid(), first.get().getName());
                    localGroup.setName(first.get().getName()).setUpdated(DatetimeUtils.getCurrentDatetime());
                    groupsToUpdate.add(localGroup);
                }
                continue; //next record.
            }
            //if there are users whose roles come from deleted AD groups, then the users are converted to local users first.
            //when the groups are deleted, the users will not have any roles
            List<User> users = gr.getMultipleByAttribute(User.class, null, new Object[] { "adGroup.id", localGroup.getId() });
            if (CollectionUtils.isNotNullAndNotEmpty(users)) {
                //remove user from group
                UserRoleUtils.markDeletedUsers(users, false);
                gr.save(users);
                String collect = users.stream().filter(Objects::nonNull).map(User::getLogin)
                        .collect(Collectors.joining(","));
                alerter.l7info("services.ad.sync.remove.users.out.of.groups", collect, localGroup.getName());
            }
            // mark to be deleted
            groupsToBeDeleted.add(localGroup);
        }
        // soft delete groups which don't exist in domain
        if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
            //mark all AD users belonging to the deleted groups also deleted.
            List<User> deletedUsers = new ArrayList<>();
            for (ADGroup group : groupsToBeDeleted) {
                // A second query, run after that save, collects users of each deleted group that
                // are still flagged in the active domain. They are marked again and saved
                // together.
                deletedUsers.addAll(gr.getMultipleByAttribute(User.class, null, new Object[] { "adGroup", group, "isInActiveDomain", true }));
            }
            UserRoleUtils.markDeletedUsers(deletedUsers, false);

            //mark the AD groups deleted.
            UserRoleUtils.markDeletedForADGroups(groupsToBeDeleted, true);

            //save user into DB
            if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
                gr.save(deletedUsers);
            }
            //save group in DB
            if (CollectionUtils.isNotNullAndNotEmpty(groupsToBeDeleted)) {
                gr.save(groupsToBeDeleted);
            }
            alerter.l7info("services.ad.sync.update.deleted.groups.finish",
                    groupsToBeDeleted.stream().filter(Objects::nonNull).map(ADGroup::getName).collect((Collectors.joining(","))));
            alerter.l7info("services.ad.sync.mark.deleted.group.finish");
        }
        // update group name
        if (CollectionUtils.isNotNullAndNotEmpty(groupsToUpdate)) {
            gr.save(groupsToUpdate);
            alerter.l7info("services.ad.sync.update.info.groups.finish",
                    groupsToUpdate.stream().filter(Objects::nonNull).map(ADGroup::getName).collect((Collectors.joining(","))));
        }
    }

    /**
     * For each directory group, a missing SID match creates a new ADGroup, and a match flagged
     * deleted is revived through removeStateDeleted. Both cases record the SID in groupsAddedSid,
     * and all of them are saved in one batch.
     */
    private void createLocalGroups(ADDomain adDomain, List<LdapGroup> domainGroups,
            Collection<ADGroup> localGroups, List<String> groupsAddedSid) {
        List<ADGroup> groupsNew = new ArrayList<>();
        for (LdapGroup domainGroup : domainGroups) {
            Optional<ADGroup> first = localGroups.stream().filter(nbrGroup -> nbrGroup.getSid().equals(domainGroup.getSid()))
                    .findFirst();
            if (!first.isPresent()) {
                alerter.l7info("services.ad.sync.group.added", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(createAdGroup(adDomain, domainGroup));
                continue;
            }
            // reset state for deleted group
            if (first.get().getDeleted()) {
                alerter.l7info("services.ad.sync.group.reset.state", domainGroup.getName(), domainGroup.getSid());
                groupsAddedSid.add(domainGroup.getSid());
                groupsNew.add(removeStateDeleted(adDomain, first.get(), domainGroup));
            }
        }
        if (CollectionUtils.isNotNullAndNotEmpty(groupsNew)) {
            gr.save(groupsNew);
            alerter.l7info("services.ad.sync.create.new.groups.finish",
                    groupsNew.stream().filter((Objects::nonNull)).map(ADGroup::getName).collect((Collectors.joining(","))));
        }
    }

    /**
     * Xóa user trong group
     */
    private void deleteUsers(LdapConnection connection, ADDomain adDomain) {
        // Only enabled AD users in the active domain for this domain are candidates. The directory
        // is read only when at least one candidate exists.
        alerter.l7info("services.ad.sync.removing.ad.users.start");

        List<User> localADUser = gr.getMultipleByAttribute(User.class, null, new Object[]{
                "type", User.TYPE.ACTIVE_DIRECTORY, "state", User.STATE.ENABLED,
                "isInActiveDomain", true, "adDomain", adDomain
        });
        if (CollectionUtils.isNotNullAndNotEmpty(localADUser)) {
            // Fetches every directory user first. If the count is over the configured maximum, it
            // fetches again restricted to the local logins with any @ suffix stripped, e.g.
            // jdoe@corp becomes jdoe.
            List<LdapUserAccount> ldapUserAccounts = fetchUsers(connection, null);
            if (ldapManagementService.isOverMaximum(ldapUserAccounts.size())) {
                // perform filter again
                alerter.l7info("services.ad.sync.exceed.maximum.users.supported");
                List<String> filterUsers = localADUser.stream()
                        .map(u -> u.getLogin().split("@")[0]).collect(Collectors.toList());
                ldapUserAccounts = fetchUsers(connection, filterUsers);
            }
            doDeleteUsers(ldapUserAccounts, localADUser);
        }
    }

    /**
     * Xóa user trong group
     * @param ldapUserAccounts
     * @param activeADUser
     */
    private void doDeleteUsers(List<LdapUserAccount> ldapUserAccounts, List<User> activeADUser) {
        // A local user is kept if either its SID or its login appears in the directory. Example: a
        // user with SID S1 and login jdoe stays when the directory lists jdoe under another SID.
        List<String> sids = ldapUserAccounts.stream().map(LdapUserAccount::getSid)
                .filter(Objects::nonNull).collect(Collectors.toList());
        List<String> logins = ldapUserAccounts.stream().map(LdapUserAccount::getLoginName)
                .collect(Collectors.toList());
        List<User> deletedUsers = activeADUser.stream()
                .filter(u -> !sids.contains(u.getSid()) && !logins.contains(u.getLogin()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotNullAndNotEmpty(deletedUsers)) {
            for (User user : deletedUsers) {
                // remove only
                gr.remove(user);
                alerter.l7info("services.user.group.remove.user", user.getLogin(), user.getId());
            }
        }
    }

    /**
     * Expand nested-group memberships so users resolved into a matching group receive
     * local AD-backed identities. Existing provisioned users that no longer resolve are
     * marked deleted.
     */
    private void resolveNestedGroupUsers(LdapConnection connection, ADDomain adDomain) {
        // Runs only when nested-group resolution is enabled. It fetches the full directory user
        // list without the maximum-count filter used in deleteUsers.
        if (!ldapManagementService.isResolveNestedGroupsEnabled()) {
            return;
        }
        alerter.l7info("services.ad.sync.resolve.nested.groups.start", adDomain.getDomainName());

        List<LdapUserAccount> ldapUserAccounts = fetchUsers(connection, null);
        if (CollectionUtils.isNullOrEmpty(ldapUserAccounts)) {
            return;
        }
        int resolved = 0;
        for (LdapUserAccount account : ldapUserAccounts) {
            if (account == null) {
                continue;
            }
            Set<String> nestedGroups;
            try {
                // The strict lookup throws NamingException. The catch skips that account entirely,
                // so a failed lookup neither resolves nor deprovisions it.
                nestedGroups = ldapManagementService.getUserNestedGroupNamesStrict(
                        connection, account.getDistinguishedName());
            } catch (NamingException ne) {
                alerter.l7warn("services.ad.resolve.nested.groups.failed",
                        account.getDistinguishedName(), Utils.getDescription(ne));
                continue;
            }
            adUserResolutionService.mergeNestedGroups(account, nestedGroups);
            User existing = findExistingAdUser(account.getLoginName());
            // When no local match exists, a candidate is built from the account; this method
            // itself never saves that candidate.
            User candidate = existing != null ? existing : UserRoleUtils.createADUser(account);
            // A non-null result counts as resolved, whether the candidate was an existing user or
            // a newly built one.
            if (adUserResolutionService.resolveUser(account, adDomain, candidate) != null) {
                resolved++;
                continue;
            }
            // A freshly built candidate is never deprovisioned here, because existing is null in
            // that case.
            if (isProvisionedAdUser(existing)) {
                UserRoleUtils.markDeletedUsers(Collections.singletonList(existing), false);
                gr.save(existing);
                alerter.l7info("services.ad.sync.nested.user.deprovisioned",
                        existing.getLogin(), adDomain.getDomainName());
            }
        }
        alerter.l7info("services.ad.sync.resolve.nested.groups.finished", resolved, adDomain.getDomainName());
    }

    private boolean isProvisionedAdUser(User user) {
        // Requires a persisted id, an assigned role and a state other than DELETED; null yields
        // false.
        return user != null && user.getId() != null && user.getRole() != null && User.STATE.DELETED != user.getState();
    }

    /**
     * Returns the first case-insensitive login match flagged as in the active domain.
     * Boolean.TRUE.equals treats a null flag as false. A service error is alerted and handled as
     * no match, which leads the caller to build a new candidate.
     */
    private User findExistingAdUser(String loginName) {
        try {
            return userService.getByLoginIgnoreCase(loginName).stream()
                    .filter(u -> Boolean.TRUE.equals(u.getInActiveDomain()))
                    .findFirst()
                    .orElse(null);
        } catch (UserServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    private void removeInvalidGroups(LdapConnection connection, ADDomain adDomain) {
        alerter.l7info("services.ad.sync.removing.non.existing.groups.start");

        // Example: integrated groups A,B,C with B reported missing are saved as A,C, in the
        // original order. If all are missing, the result is an empty string. The comparison with
        // contains is exact and case-sensitive.
        List<String> nonExistingGroups = ldapManagementService.getNonExistingGroups(connection, adDomain.getIntegratedGroups());
        List<String> oldGroups = LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups());
        if (CollectionUtils.isNotNullAndNotEmpty(nonExistingGroups)) {
            List<String> remains = new ArrayList<>(oldGroups.size());
            for (String oldGroup : oldGroups) {
                if (!nonExistingGroups.contains(oldGroup)) {
                    remains.add(oldGroup);
                }
            }
            adDomain.setIntegratedGroups(String.join(",", remains));
            // The domain is saved only when at least one group is reported missing.
            gr.save(adDomain);
            alerter.l7info("services.ad.sync.removing.non.existing.groups.finish",
                    String.join(",", nonExistingGroups));
        }
    }

    private LockOwner toLockOwner(String actionName) {
        // Builds the lock owner label from the localized base text with the action name filled in.
        return LockOwner.create(Lang.get("services.ad.domain.lock.owner.base", actionName));
    }



}
