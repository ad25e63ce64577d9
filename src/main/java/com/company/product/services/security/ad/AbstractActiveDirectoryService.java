/*
 * Shared helpers for services that sync Active Directory domains: they pull groups and users from
 * LDAP through LdapManagementService, turn LDAP groups into ADGroup entities, and keep domain
 * state in storage. Group handling runs in stages: getMapGroupNameAndSid removes duplicate names
 * from the fetched list, extractParentGroups builds a child-to-parent name map, and
 * findCycleBreakGroups reads a map of that shape to choose one group per parent cycle. The
 * injected collaborators are shared by every method and by subclasses. The lock helper and the
 * connection-state update act on one ADDomain.
 */
package com.company.product.services.security.ad;

import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.CompositeLdapUserDataDomain;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.events.SupportedAdGroupCountExceededEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.user.core.LoggedUserStore;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractActiveDirectoryService {

    /**
     * Used only by updateAdDomainConnectionStateAndAlert, to reattach a domain and then save and
     * flush it.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LdapManagementService ldapManagementService;

    /**
     * Receives the timing logs, the duplicate-group warnings, the group-limit alarm and errors
     * swallowed during a domain state update.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    protected Alerter alerter;

    @Autowired
    protected LoggedUserStore loggedUserStore;

    @Autowired
    protected LockService lockService;

    protected final String DOMAIN_SEPARATOR = "@";

    /**
     * Upper bound on the length of the name returned by the three-argument buildDescriptiveName,
     * which trims its fallback name to this size.
     */
    protected static final int MAX_DESCRIPTIVE_NAME_LENGTH = 1024;

    /**
     * Fetches all groups (all that have SID set and optionally only integrated ones) from LDAP.
     *
     * @param connection         {@link LdapConnection}
     * @param integratedGroupDns list of DNs of LDAP groups user want to integrate
     * @return list of LDAP groups
     */
    protected List<LdapGroup> fetchGroups(LdapConnection connection, List<String> integratedGroupDns) throws AdDomainServiceException {
        // Catching Throwable means any failure, whether from logging, timing or the LDAP call,
        // reaches the caller as an AdDomainServiceException.
        try {
            alerter.l7info("services.ad.fetch.all.groups.start", connection.getServerUrl(), connection.getDomainName());
            DateTime startFetchGroups = DatetimeUtils.getCurrentDatetime();

            GetAllGroupsWithSidResponse response = ldapManagementService.getAllGroupsWithSid(connection, integratedGroupDns);
            // hasMore marks a truncated result. A non-transient alarm is raised for the domain,
            // but the partial list is still returned as is.
            if (response.isHasMore()) {
                alerter.alarmWarning(EventConstants.SOURCE.AUTH, new SupportedAdGroupCountExceededEvent(connection.getDomainName()).setTransient(false));
            }

            // Elapsed time is logged in whole seconds. CollectionUtils.size counts a null group
            // list as 0, and that null list is returned unchanged.
            alerter.l7info("services.ad.fetch.all.groups.finished", Seconds.secondsBetween(startFetchGroups, DatetimeUtils.getCurrentDatetime()).getSeconds(), CollectionUtils.size(response.getGroupList()));
            return response.getGroupList();
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * Maps each group name to its parent group name and skips groups missing either one. If two
     * groups share a name, the later one in the list overwrites the earlier one.
     */
    protected Map<String, String> extractParentGroups(List<LdapGroup> ldapGroups) {
        Map<String, String> result = new HashMap<>();

        ldapGroups.stream().
                filter(ldapGroup -> ldapGroup.getName() != null && ldapGroup.getParentGroup() != null).
                forEach(ldapGroup -> result.put(ldapGroup.getName(), ldapGroup.getParentGroup()));
        return result;
    }

    /**
     * The choice between the short and full path depends only on whether dnUsers has entries. The
     * same test is repeated three times, so the filter, attribute set and mapping function always
     * match each other.
     */
    protected List<LdapUserAccount> fetchUsers(LdapConnection connection, List<String> dnUsers) {
        alerter.l7info("services.ad.fetch.all.users.start", connection.getServerUrl(), connection.getDomainName());
        DateTime startFetchUsers = DatetimeUtils.getCurrentDatetime();

        String strFilterUser;
        // For example, dnUsers = ["CN=x,..."] builds a filter from those DNs with the short
        // attributes and mapping, while null or an empty list gives a filter without DNs, the full
        // attributes and the full mapping.
        if (CollectionUtils.isNotEmpty(dnUsers)) {
            strFilterUser = ldapManagementService.buildStringUserFilter(null, dnUsers);
        } else {
            strFilterUser = ldapManagementService.buildStringUserFilter(null, null);
        }

        Function<CompositeLdapUserDataDomain, LdapUserAccount> fullUserDataFunction;
        if (CollectionUtils.isNotEmpty(dnUsers)) {
            fullUserDataFunction = ldapManagementService.getShortUserDataFunction();
        } else {
            fullUserDataFunction = ldapManagementService.getFullUserDataFunction();
        }

        String[] attrIDs;
        if (CollectionUtils.isNotEmpty(dnUsers)) {
            attrIDs = ldapManagementService.buildShortAttributesForUser();
        } else {
            attrIDs = ldapManagementService.buildFullAttributesForUser();
        }

        List<LdapUserAccount> users = ldapManagementService.getUsers(connection, fullUserDataFunction, strFilterUser, attrIDs);

        alerter.l7info("services.ad.fetch.all.users.finished", Seconds.secondsBetween(startFetchUsers, DatetimeUtils.getCurrentDatetime()).getSeconds(), CollectionUtils.size(users));

        return users;
    }

    /**
     * Builds a new enabled group named "domain\group". The descriptive name is not length-capped
     * here. The added and updated times come from two separate clock reads.
     */
    protected ADGroup createAdGroup(ADDomain adDomain, LdapGroup ldapGroup) {
        return new ADGroup()
                .setName(ldapGroup.getName())
                .setAdDomain(adDomain)
                .setDescriptiveName(adDomain.getName() + "\\" + ldapGroup.getName())
                .setState(ADGroup.STATE.ENABLED)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setSid(ldapGroup.getSid());
    }

    /**
     * Revives a group already stored: it clears the deleted flag, re-enables the group, rebuilds
     * the descriptive name from the current LDAP name and updates the timestamp. The same instance
     * is mutated and returned, and its SID and added time are left as they were.
     */
    protected ADGroup removeStateDeleted(ADDomain adDomain, ADGroup adGroup, LdapGroup ldapGroup) {
        return adGroup
                .setDeleted(false)
                .setState(ADGroup.STATE.ENABLED)
                .setDescriptiveName(adDomain.getName() + "\\" + ldapGroup.getName())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Returns group name to SID mapping. When a group name is encountered again, the first SID is kept, a warning is
     * logged and the duplicate group is removed from the given list.
     *
     * @param ldapGroups list of groups to map
     * @return mapping
     */
    protected Map<String, String> getMapGroupNameAndSid(List<LdapGroup> ldapGroups) {
        Map<String, String> mapGroupNameAndSid = new HashMap<>(50);

        // The explicit iterator lets duplicates be removed in place from the caller's list, so the
        // list passed in must support removal. Name matching is exact and case-sensitive. Example:
        // [A(s1), B(s2), A(s3)] gives {A=s1, B=s2}, the list becomes [A(s1), B(s2)], and a warning
        // logs s1, s3 and A.
        Iterator<LdapGroup> iter = ldapGroups.iterator();
        while (iter.hasNext()) {
            LdapGroup ldapGroup = iter.next();
            String sidExisting = mapGroupNameAndSid.get(ldapGroup.getName());
            if (sidExisting != null) {
                alerter.l7warn("services.ad.fetch.all.groups.duplicate", sidExisting, ldapGroup.getSid(), ldapGroup.getName());
                iter.remove();
            } else {
                mapGroupNameAndSid.put(ldapGroup.getName(), ldapGroup.getSid());
            }
        }

        return mapGroupNameAndSid;
    }

    /**
     * Reads a child-to-parent map and returns lower-cased names, one for each distinct parent
     * cycle: the lexicographically smallest member of that cycle. Null or empty input gives an
     * empty set.
     */
    protected Set<String> findCycleBreakGroups(Map<String, String> groupParents) {
        Set<String> cycleBreakChildGroups = new HashSet<>();

        if (groupParents != null && !groupParents.isEmpty()) {

            //lower parent-child pairs since group names are case-insensitive
            Map<String, String> parentChildMapLowerCase = new HashMap<>(groupParents.size());
            for (Map.Entry<String, String> parentChild : groupParents.entrySet()) {
                // Entries with a null child are dropped. A null parent is kept and ends a walk as
                // a root.
                if (parentChild.getKey() != null) {
                    //the parent may be null
                    parentChildMapLowerCase.put(parentChild.getKey().toLowerCase(), parentChild.getValue() == null ? null : parentChild.getValue().toLowerCase());
                }
            }

            // Holds every node already walked from an earlier start. A walk that reaches one of
            // them stops, because that path's outcome is already known, so each cycle is reported
            // once.
            Set<String> allNodes = new HashSet<>();
            for (String child : parentChildMapLowerCase.keySet()) {

                // skip explored nodes
                if (allNodes.contains(child)) {
                    continue;
                }

                List<String> currentNodes = new ArrayList<>();
                String nextNode = child;
                Set<String> alreadyVisitedNodes = new HashSet<>();

                // Climbs parent links until one of three things happens: a root (null parent, or a
                // name absent from the map), a node explored earlier, or a node already seen in
                // this walk, which means a cycle.
                while (nextNode != null && !allNodes.contains(nextNode) && !alreadyVisitedNodes.contains(nextNode)) {
                    alreadyVisitedNodes.add(nextNode);
                    currentNodes.add(nextNode);

                    // go to the next node
                    nextNode = parentChildMapLowerCase.get(nextNode);
                }

                // Trace with a->b, b->c, c->b: starting at a the walk visits [a, b, c] and returns
                // to b, so the cycle is b, c and b is chosen. Starting at c instead gives [c, b],
                // and b is still chosen, so HashMap order does not change the result.
                if (nextNode != null && alreadyVisitedNodes.contains(nextNode)) {
                    // Cycle was detected: it starts from nextNode to the end of the current Nodes list
                    boolean foundFirstCycleBreakGroup = false;
                    String minChildInCylce = null;
                    for (String groupInCycle : currentNodes) {
                        if (groupInCycle.equals(nextNode)) {
                            foundFirstCycleBreakGroup = true;
                        }

                        // pick the lexicographically smallest group of the cycle
                        if (foundFirstCycleBreakGroup && (minChildInCylce == null || groupInCycle.compareTo(minChildInCylce) < 0)) {
                            minChildInCylce = groupInCycle;
                        }
                    }
                    if (minChildInCylce != null) {
                        cycleBreakChildGroups.add(minChildInCylce);
                    }
                }

                // memorize path
                allNodes.addAll(currentNodes);
            }
        }

        return cycleBreakChildGroups;
    }

    /**
     * Builds "domain\name" and uses the localized not-available text for a null name. No length
     * cap is applied.
     */
    protected String buildDescriptiveName(ADDomain adDomain, String firstCommonName) {
        // Format: <DOMAIN NAME>\<COMMON NAME>
        return adDomain.getName() + "\\" + (firstCommonName == null ? Lang.get("common.na") : firstCommonName);
    }

    /**
     * Composes descriptive name by appending the common name to the given descriptive name. If the result is too long,
     * falls back to the domain name and common name only, truncated if still too long.
     *
     * @param commonName common name of the group; may be null
     * @return composed descriptive name
     */
    protected String buildDescriptiveName(ADDomain adDomain, String descriptiveName, String commonName) {
        // A null name is replaced before both attempts, so the fallback never receives null.
        commonName = commonName == null ? Lang.get("common.na") : commonName;

        // Example: a 1020-character descriptive name plus "\Sales" gives 1026 characters, 2 over
        // the limit, so the result falls back to "domain\Sales". If that fallback were longer than
        // 1024 characters, it would be cut to its first 1024.
        String result = RenderingUtils.prettyEmpty(descriptiveName) + "\\" + commonName;
        int leftovers = result.length() - MAX_DESCRIPTIVE_NAME_LENGTH;
        if (leftovers > 0) {
            //build with the common name only
            result = buildDescriptiveName(adDomain, commonName);

            // still too long: cut out leftovers
            if (result.length() > MAX_DESCRIPTIVE_NAME_LENGTH) {
                result = result.substring(0, MAX_DESCRIPTIVE_NAME_LENGTH);
            }
        }
        return result;
    }

    /**
     * Check if two preferred group lists are the same.
     *
     * @param list1 the 1st preferred group list
     * @param list2 the 2nd preferred group list
     * @return true if both are blank or contain the same groups in the same order, ignoring case
     */
    protected boolean isEqualTwoPreferredGroup(String list1, String list2) {
        // Blank covers null, empty and whitespace-only strings, so null and "  " compare as equal.
        if (StringUtils.isBlank(list1) && StringUtils.isBlank(list2)) {
            return true;
        }

        if (StringUtils.isBlank(list1) || StringUtils.isBlank(list2)) {
            return false;
        }

        // Splitting is delegated to LdapManagementService. Elements are compared by position, so
        // the same groups in a different order compare as unequal.
        List<String> groups1 = LdapManagementService.extractGroupsAsList(list1);
        List<String> groups2 = LdapManagementService.extractGroupsAsList(list2);
        if (groups1.size() != groups2.size()) {
            return false;
        }

        for (int i = 0; i < groups1.size(); i++) {
            // Each element is trimmed and compared ignoring case, so " Admins" matches "admins".
            if (!groups1.get(i).trim().equalsIgnoreCase(groups2.get(i).trim())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requests an exclusive lock on the domain for the given owner and reason, and returns what
     * LockUtils.assertLocked yields for the result. Failures from either call leave the method as
     * LockServiceException.
     */
    protected LockResult lockExclusively(ADDomain adDomain, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lockResult = lockService.lock(LockRequest.exclusive(adDomain, lockOwner, true, lockReason));
        return LockUtils.assertLocked(lockResult);
    }

    /**
     * A non-empty serverStatus counts as an error: an alert is stored and the domain is marked
     * DISCONNECTED. A null or empty status clears the alert and marks it CONNECTED.
     */
    protected void updateAdDomainConnectionStateAndAlert(ADDomain adDomain, String serverStatus) {
        try {
            // reattach the domain before updating it
            adDomain = gr.reattach(adDomain);

            if (serverStatus != null && !serverStatus.isEmpty()) {
                // The alert title uses the domain name, and the description embeds the status
                // text.
                Alert alert = new Alert(0L,
                        Lang.get("services.ad.domain.connected.alert.title", adDomain.getDomainName()),
                        Lang.get("services.ad.domain.connected.alert.description", serverStatus));
                adDomain.setAlert(alert);
                adDomain.setConnectionState(ADDomain.CONNECTION_STATE.DISCONNECTED);
            } else {
                adDomain.setAlert(null);
                adDomain.setConnectionState(ADDomain.CONNECTION_STATE.CONNECTED);
            }
            gr.saveAndFlush(adDomain);
        } catch (Throwable t) {
            // Errors are logged and swallowed, so callers cannot tell whether the save failed.
            alerter.error(t);
        }
    }
}
