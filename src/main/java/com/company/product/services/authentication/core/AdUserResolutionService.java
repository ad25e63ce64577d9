/*
 * Maps an account read from LDAP/AD onto a local User and decides which added AD group, and so
 * which role and tenant, the user gets. mergeNestedGroups can run first to put nested group names
 * into the account's memberOf list and record them as nested-only. resolveUser then keeps an
 * existing user whose group still matches, or passes the user to processNonExistedUser, which
 * ranks candidate groups, assigns the first and saves the user. Both paths refresh login, display
 * name and email through updateLocalUserProperties, and every decision is logged through the
 * alerter.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AdUserResolutionService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ADGroupService adGroupService;

    @Autowired
    private LdapManagementService ldapManagementService;

    /**
     * Modifies the account in place. Each nested group missing from memberOf, compared ignoring
     * case, is appended there and recorded as nested-only. Example: memberOf [CN=A] and nested
     * {cn=a, CN=B} add only CN=B, so the count is 1. Returns at once on a null or empty set or a
     * null memberOf.
     */
    public void mergeNestedGroups(final LdapUserAccount ldapUserAccount, final Set<String> nestedGroups) {
        final List<String> memberOf = ldapUserAccount.getMemberOf();
        if (nestedGroups == null || nestedGroups.isEmpty() || memberOf == null) {
            return;
        }

        int added = 0;
        for (String group : nestedGroups) {
            if (memberOf.stream().noneMatch(group::equalsIgnoreCase)) {
                memberOf.add(group);
                ldapUserAccount.addNestedOnlyGroup(group);
                added++;
            }
        }

        if (added > 0) {
            alerter.l7info("services.ad.resolve.nested.groups.found", added, ldapUserAccount.getLoginName());
        }
    }

    /**
     * Returns the same user unchanged in identity when it already has an id and a role, is not in
     * the DELETED state with its deleted flag unset, and its stored group still matches AD.
     * Otherwise the result comes from processNonExistedUser and can be null when no added group
     * fits.
     */
    public User resolveUser(final LdapUserAccount ldapUserAccount,
                            final ADDomain adDomain,
                            final User user) {
        boolean isNoneAddedUser = (
                user.getId() == null  //user is not added to database yet
                || user.getRole() == null //user is found, but has changed his ad group to a group that is not added to platform
                || (
                    User.STATE.DELETED == user.getState() && !Boolean.TRUE.equals(user.getDeleted()) //user is marked as deleted
                )
        );

        if (!isNoneAddedUser && isLocalGroupForUserStillInADSystem(ldapUserAccount, user)) {
            alerter.l7info("services.auth.ad.login.domain.user.in.state", user.getLogin(), user.getState().toString());
            // Only the in-memory user is changed here; this branch does not save it.
            updateLocalUserProperties(user, ldapUserAccount); //update login name (won't change sid though)
            return user;
        }

        // The final else covers both a missing role and an existing user whose stored group no
        // longer appears in AD, so its message is logged in either case.
        if (user.getId() == null) {
            alerter.l7info("services.auth.ad.login.domain.user.not.existed", user.getLogin());
        } else if (isNoneAddedUser && user.getRole() != null) { //user is marked as deleted
            alerter.l7info("services.auth.ad.login.domain.user.is.marked.deleted", user.getLogin());
        } else { //User has changed AD group to a group that was not added to the platform
            alerter.l7info("services.auth.ad.login.domain.user.changed.group", user.getLogin());
        }

        return processNonExistedUser(ldapUserAccount, adDomain, user);
    }

    /**
     * A user with no stored group counts as no longer matching. A match is either the group's SID
     * equal to the account's primary group SID, or its name equal, ignoring case, to one memberOf
     * entry, so stored names must be in the same form as those entries.
     */
    private boolean isLocalGroupForUserStillInADSystem(final LdapUserAccount ldapUserAccount, final User user) {
        //handle group is deleted on adDomain
        if (user.getAdGroup() == null) {
            return false;
        }

        ADGroup localGroup = gr.reattach(user.getAdGroup());

        if (localGroup.getSid().equals(ldapUserAccount.getPrimaryGroupSid())) {
            return true;
        }

        for (String fqn : ldapUserAccount.getMemberOf()) {
            if (fqn.equalsIgnoreCase(localGroup.getName())) {
                return true;
            }
        }

        return false;
    }


    private User processNonExistedUser(final LdapUserAccount ldapUserAccount,
                                       final ADDomain adDomain,
                                       final User user) {
        // Works on a lowercased copy, so the later contains checks ignore case and the account's
        // own list is left as it was.
        final List<String> memberOf = ldapUserAccount.getMemberOf().stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        final ADGroup primaryGroup = adGroupService.getGroupBySid(ldapUserAccount.getPrimaryGroupSid());

        // The primary group is matched by SID and is added to the copy if its name is absent, so
        // it can still be chosen as a candidate.
        if (primaryGroup != null && !memberOf.contains(primaryGroup.getName().toLowerCase())) {
            memberOf.add(primaryGroup.getName().toLowerCase());
        }

        final List<ADGroup> allGroups = adGroupService.getAddedGroupsByDomain(adDomain);
        List<ADGroup> candidates = new ArrayList<>();

        final List<String> preferredStrGroups = LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups());

        // Gives 0 to direct memberships and 1 to nested-only ones, so direct groups sort first.
        // The lookup uses the lowercased group name, so it only matches nested-only entries stored
        // in lower case.
        Comparator<ADGroup> directMembershipFirst = Comparator.comparingInt(g ->
                ldapUserAccount.getNestedOnlyGroups().contains(StringUtils.lowerCase(g.getName())) ? 1 : 0);

        // With integrated groups configured, candidates are those groups the user belongs to,
        // ordered direct-first and then by their position in the integrated list. Example: list
        // [ops, dev] with the user directly in both picks ops; if ops is only nested, dev wins.
        if (!CollectionUtils.isEmpty(preferredStrGroups)) {
            alerter.l7info("services.auth.ad.login.domain.all.integrated.groups", String.join(",", preferredStrGroups));

            candidates.addAll(adGroupService.getGroupsByNames(preferredStrGroups, adDomain));
            candidates = candidates.stream().filter(g -> g != null && memberOf.contains(g.getName().toLowerCase()))
                    .sorted(directMembershipFirst.thenComparingInt(g -> preferredStrGroups.indexOf(g.getName().toLowerCase())))
                    .collect(Collectors.toList());

        } else {
            alerter.l7info("services.auth.ad.login.domain.no.integrated.group");

            candidates.addAll(adGroupService.getGroupsByNames(memberOf, adDomain));
            // Without integrated groups, candidates come from all added groups of the domain that
            // the user belongs to, ordered direct-first, then the primary group, then by name.
            // Example: a user directly in admins and dev with dev as primary gets dev, although
            // admins sorts first by name.
            candidates = allGroups.stream()
                    .filter(Objects::nonNull)
                    .filter(g -> memberOf.contains(StringUtils.lowerCase(g.getName())))
                    .sorted(directMembershipFirst.thenComparing((g1, g2) -> {
                        //Primary group go first
                        if (g1.getSid() != null && g1.getSid().equalsIgnoreCase(ldapUserAccount.getPrimaryGroupSid())) {
                            return -1;
                        } else if (g2.getSid() != null && g2.getSid().equalsIgnoreCase(ldapUserAccount.getPrimaryGroupSid())) {
                            return 1;
                        }

                        return StringUtils.compare(g1.getName(), g2.getName());
                    })).collect(Collectors.toList());
        }

        // The first candidate supplies the group, role and tenant, and the user is enabled and
        // saved. A group without a tenant is logged with tenant "0". An empty list returns null
        // without saving.
        if (!CollectionUtils.isEmpty(candidates)) {//user can be added at this point
            final ADGroup adGroup = candidates.getFirst();

            user.setAdGroup(adGroup)
                    .setRole(adGroup.getRole())
                    .setTenant(adGroup.getTenant())
                    .setState(User.STATE.ENABLED)
                    .setAdDomain(adDomain);

            updateLocalUserProperties(user, ldapUserAccount);

            User savedUser = gr.saveAndFlush(user);
            alerter.l7info("services.auth.ad.login.domain.user.added", user.getLogin(), adGroup.getName(),
                    adGroup.getTenant() != null ? gr.reattach(adGroup.getTenant()).getUuid() : "0");

            return savedUser;
        }

        return null;
    }

    /**
     * Updates only when login or display name differ ignoring case, or the email differs as
     * checked by ObjectUtils.safeEquals. If UserRoleUtils reports the names as too long, it logs a
     * warning and leaves the user untouched; otherwise it stores the login in lower case. Example:
     * AD login JSmith against local jsmith alone triggers nothing.
     */
    private void updateLocalUserProperties(User user, LdapUserAccount ldapUserAccount) {
        if (
                !ldapUserAccount.getLoginName().equalsIgnoreCase(user.getLogin()) ||
                        !ldapUserAccount.getDisplayName().equalsIgnoreCase(user.getFullName()) ||
                        !ObjectUtils.safeEquals(ldapUserAccount.getEmail(), user.getEmail())
        ) {
            if (UserRoleUtils.isNameToLong(ldapUserAccount.getLoginName(), ldapUserAccount.getDisplayName())) {
                alerter.l7warn("services.ad.username.or.name.too.long",
                        ldapUserAccount.getLoginName(), ldapUserAccount.getDisplayName(),
                        ObjectUtils.firstNonNull(ldapUserAccount.getSid(), ""));
            } else {
                alerter.l7info("services.ad.sync.user.change.info",
                        user.getSid(),
                        user.getLogin(), ldapUserAccount.getLoginName().toLowerCase(),
                        user.getFullName(), ldapUserAccount.getDisplayName(),
                        user.getEmail(), ldapUserAccount.getEmail());

                user
                        .setLogin(ldapUserAccount.getLoginName().toLowerCase())
                        .setFullName(ldapUserAccount.getDisplayName())
                        .setEmail(ldapUserAccount.getEmail());
            }
        }
    }
}
