package com.company.product.services.authentication.core.ldap;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.call.GetAllGroupsWithSidResponse;
import com.company.product.services.authentication.core.ldap.dto.CompositeLdapUserDataDomain;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo.FOLLOW_REFERRALS_MODE;
import com.company.product.services.authentication.core.ldap.dto.LdapGroup;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.spi.NamingManager;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A service that manages an ldap connection
 */
@Service
@Accessors(chain = true)
public class LdapManagementService {

    /**
     * With chained accessors the generated setters return this service.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private @Setter Alerter alerter;
    @Autowired
    @Qualifier("SettingsService")
    private @Setter SettingsService settingsService;

    /**
     * SASL mechanism used for binds over plain LDAP.
     */
    public static final String GSS_SPNEGO = "GSS-SPNEGO";
    private static final String LDAP_SSL_PORT = "636";
    private static final String LDAP_PREFIX = "ldap://";
    private static final String LDAPS_PREFIX = "ldaps://";
    private static final int USER_ENABLED_FLAG = 2;
    private static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";

    /**
     * Page size for paged searches.
     */
    private static final int MAX_RECORDS_PER_REQUEST = 1000;
    /**
     * Upper bound on pages per paged search; together with MAX_RECORDS_PER_REQUEST it sets the
     * limit checked by isOverMaximum.
     */
    private static final int MAX_REQUEST = 5;

    /**
     * Return true if username given is a domain account
     *
     * @param username username[@domain]
     * @return true if given value is domain account.
     */
    public static boolean isDomainAccount(final String username) {
        final String[] usernameParts = username.split("[\\\\@]");
        return  (usernameParts.length == 2);
    }

    /**
     * Split users login into two part - login and domain name
     *
     * @param fullUsername put here full user login
     * @return Pair of username and domain
     */
    public static Pair<String, String> extractUsernameAndDomain(final String fullUsername) {
        String domain = null;
        String username = fullUsername;

        final String[] usernameParts = fullUsername.split("[\\\\@]");
        // With no separator or more than one, the whole input stays the username and the domain is
        // null.
        if (usernameParts.length == 2) {
            if (username.indexOf('@') > 0) {
                username = usernameParts[0];
                domain = usernameParts[1];
            }
            else {
                domain = usernameParts[0];
                username = usernameParts[1];
            }
        }
        return new ImmutablePair<>(username, domain);
    }

    /**
     * Split the string of groups by commas to ArrayList.<br>
     * This method lowercase the groups and strip the spaces.
     *
     * @param groups groups separated by commas
     * @return List of trimmed groups
     */
    public static List<String> extractGroupsAsList(final String groups) {
        // Null gives an immutable empty list; otherwise a new list. Example: "A, ,b" gives [a, b].
        // Duplicates are kept.
        if (groups == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>(1);
        String[] groupArr = groups.toLowerCase().split(",");
        for (String group : groupArr) {
            group = group.trim();
            if (!StringUtils.isEmpty(group)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * resolving followReferralsModeOption based on what set in the cluster property
     * it default to FOLLOW mode "or" FOLLOW mode is set explicitly in the cluster property
     *
     * @return LdapConnectionInfo.FOLLOW_REFERRALS_MODE
     */
    public LdapConnectionInfo.FOLLOW_REFERRALS_MODE getFollowReferralsModeOption() {
        String modeString = null;
        try {
            // A failure to read the setting counts as unset, which means FOLLOW; any value other
            // than follow or ignore, in any case, throws.
            modeString = settingsService.getValue("system.auth.ad.integration.follow.referrals");
        } catch (final Throwable ignored) {}
        final FOLLOW_REFERRALS_MODE mode;
        if ("follow".equalsIgnoreCase(modeString) || modeString == null || modeString.isEmpty()) {
            mode = FOLLOW_REFERRALS_MODE.FOLLOW;
        } else if ("ignore".equalsIgnoreCase(modeString)) {
            mode = FOLLOW_REFERRALS_MODE.IGNORE;
        } else {
            throw new FeatureNotSupportedException("unsupported mode: " + modeString);
        }
        return mode;
    }

    public boolean isResolveNestedGroupsEnabled() {
        try {
            // A missing setting or any read failure disables nested group resolution; only the
            // text "true", in any case, enables it.
            return Boolean.parseBoolean(settingsService.getValue("system.auth.ad.integration.resolve.nested.groups"));
        } catch (Throwable t) {
            return false;
        }
    }

    public int getTimeoutSetting(final String key, final int defaultValue) {
        try {
            // A missing, unreadable or non-numeric value gives defaultValue.
            return Integer.parseInt(settingsService.getValue(key));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Gets LDAP server based on DNS server
     *
     * @param ldapDomain the domain
     * @param preferredDc preferred domain controller
     * @param useLdaps connection using SSL
     * @return string in the format of ldap://host or ldaps://host
     */
    public String getLdapServer(final String ldapDomain, @N final String preferredDc, final boolean useLdaps) {
        try {
            // A preferred domain controller is used as given, with no DNS lookup and no check of
            // its port.
            if (!StringUtils.isEmpty(preferredDc)) {
                final String prefix = useLdaps ? LDAPS_PREFIX : LDAP_PREFIX;
                return prefix + preferredDc;
            }
            final List<String> serverRecords = getSRVRecords(ldapDomain);
            if (serverRecords.isEmpty()) {
                return null;
            }
            // assuming that the first one has the highest priority
            final String serverRecord = serverRecords.get(0);

            // The record is treated as LDAPS when its port field is 636.
            final String[] recordParts = serverRecord.trim().split("\\s+");
            final boolean useSsl = recordParts.length > 2 && LDAP_SSL_PORT.equals(recordParts[2]);
            // if LDAPS is required but the record is not on the SSL port, return null
            if (useLdaps && !useSsl) {
                return null;
            }
            // SRV text is "priority weight port target." with a trailing dot; this keeps the text
            // after the last space and drops the final character, so "0 100 636
            // dc01.corp.example." gives dc01.corp.example.
            final String hostName = serverRecord.substring(serverRecord.lastIndexOf(' ') + 1, serverRecord.length() - 1);
            final String prefix = useSsl ? LDAPS_PREFIX : LDAP_PREFIX;
            return prefix + hostName;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Authenticate connection and return a connection.
     *
     * @param connectionInfo the connection information
     * @return a success response holding the connection, or a failure response
     */
    public LdapAuthenticateResponse authenticate(final LdapConnectionInfo connectionInfo) {
        // A simple bind with an empty password is an unauthenticated bind that LDAP servers may
        // accept, so an empty password is rejected here before any connection is made.
        if (StringUtils.isEmpty(connectionInfo.getPassword())) {
            return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
        }

        LdapConnection connection;
        try {
            try {
                connection = createConnection(connectionInfo);
            } catch (final AuthenticationNotSupportedException e) {
                connection = tryWithLdaps(connectionInfo, e);
            }
        } catch (final CommunicationException ce) {
            if (connectionInfo.getLdapServerUrl().startsWith(LDAPS_PREFIX)) {
                alerter.error(ce);
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.use.ldaps"));
            }
            // maybe communication failure is caused by LDAPs port is not open so try again with ldaps before giving up
            try {
                connection = tryWithLdaps(connectionInfo, ce);
            } catch (final Throwable t) {
                alerter.error(ce);
                // tryWithLdaps rethrows the original exception when it cannot switch to LDAPS, so
                // the equality check keeps the same exception from being logged twice.
                if(!ce.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failDcNotReachable(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
            }
        } catch (final AuthenticationException ae) {
            try {
                // maybe it has been configured to allow LDAPS and not LDAP so try again with ldaps before giving up
                connection = tryWithLdaps(connectionInfo, ae);
            } catch (final Throwable t) {
                alerter.error(ae);
                if (!ae.equals(t)) {
                    alerter.error(t);
                }
                return LdapAuthenticateResponse.failInvalidUsernameOrPassword(Lang.get("services.auth.ad.login.domain.invalid.credentials"));
            }
        } catch (final Throwable t) {
            alerter.error(t);
            return LdapAuthenticateResponse.failOther(Utils.getDescription(t));
        }
        return LdapAuthenticateResponse.success(connection);
    }

    protected LdapConnection tryWithLdaps(final LdapConnectionInfo connectionInfo, final Throwable original) throws Throwable {
        String ldapServerUrl = connectionInfo.getLdapServerUrl();
        if (connectionInfo.getLdapServerUrl().startsWith(LDAP_PREFIX)) {
            alerter.l7info("services.ad.switching.to.ldaps", ldapServerUrl, Utils.getDescription(original));
            ldapServerUrl = ldapServerUrl.replace(LDAP_PREFIX, LDAPS_PREFIX);
            // hack to pass ldaps instead of ldap
            final LdapConnectionInfo newConnectionInfo = new LdapConnectionInfo(ldapServerUrl, connectionInfo.getDomainName(),
                connectionInfo.getUsername(), connectionInfo.getPassword(), connectionInfo.getFollowReferralsMode());
            return createConnection(newConnectionInfo);
        }
        throw original;
    }

    /**
     * Gets all groups
     *
     * @param connection the connection
     * @return the set
     */
    public Set<String> getAllGroups(final LdapConnection connection, final List<String> filterGroups) {
        try {
            final String[] attrIDs = {"distinguishedName"};
            final SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // An empty or null filter list adds nothing to the filter, so every group is returned.
            final String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";

            final Set<String> groups = new HashSet<>();
            // Names come back lowercased by extractCn, which is what getNonExistingGroups compares
            // its lowercased input against.
            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);
            return groups;
        } catch (final NamingException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Gets all groups with their sid
     *
     * @param connection the connection
     * @param filterGroups list of groups to fetch or null if all are needed
     * @return the groups and whether more items are left
     */
    public GetAllGroupsWithSidResponse getAllGroupsWithSid(final LdapConnection connection, final List<String> filterGroups) throws Exception {
        final LdapContext ctx = connection.getContext();
        try {
            final List<LdapGroup> groups = new ArrayList<>();
            final String[] attrIDs = {"distinguishedName", "objectSid", "memberOf"};

            final String filter = "(&(objectClass=group)" + buildGroupsFilter(filterGroups) + ")";

            // The paged-results control is marked critical, so a server that cannot page fails the
            // search instead of returning an unpaged result.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, true)});

            int numberRequest = 0;
            byte[] cookie = null;
            do {
                final SearchControls ctls = new SearchControls();
                ctls.setReturningAttributes(attrIDs);
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

                final NamingEnumeration<SearchResult> answer = ctx.search(toPath(connection.getDomainName()), filter, ctls);
                numberRequest++;
                while (answer.hasMoreElements()) {
                    final SearchResult sr = answer.next();
                    final Attributes attributes = sr.getAttributes();
                    if (attributes != null) {
                        final String name = (String) attributes.get("distinguishedName").get();
                        // Keeps the case of the CN, unlike getAllGroups.
                        final String groupCN = extractCnWithoutLowerCase(name);
                        final byte[] sid = (byte[]) attributes.get("objectSid").get();

                        final String strSid = decodeSid(sid);
                        final String parentGroup = attributes.get("memberOf") != null ?
                            extractCnWithoutLowerCase((String) attributes.get("memberOf").get()) : null;

                        // An entry is dropped only when both the CN and the SID are missing.
                        if (groupCN == null && strSid == null) {
                            continue;
                        }
                        final LdapGroup groupAD = new LdapGroup(groupCN, strSid, parentGroup);
                        groups.add(groupAD);
                    }
                }
                final Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (final Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            final PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            // A null cookie means the server has no more entries for this search.
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.groups.no.control.were.sent");
                }
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, true)});
            } while (cookie != null && numberRequest < MAX_REQUEST);
            final boolean hasMoreItems = cookie != null;
            alerter.l7info("services.ad.fetch.all.groups.number.request", numberRequest, MAX_RECORDS_PER_REQUEST, hasMoreItems);
            return new GetAllGroupsWithSidResponse(groups, hasMoreItems);
        } finally {
            // The context belongs to the connection and is reused by later searches, so the paging
            // controls are cleared even when the search throws.
            ctx.setRequestControls(null);
        }
    }

    public String buildStringUserFilter(final String username, List<String> filterUsers) {
        final String filter;
        // A username takes precedence over filterUsers; with neither, the filter matches every
        // user.
        if (username != null) {
            filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(username) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            filter = "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            filter = "(&(objectClass=user))";
        }
        return filter;
    }

    public String buildStringUserPrincipalNameFilter(final String loginName, List<String> filterUsers) {
        final String filter;
        if (loginName != null) {
            filter = "(&(objectClass=user)(userPrincipalName=" + escapeLdapFilterValue(loginName) + "))";
        } else if (CollectionUtils.isNotEmpty(filterUsers)) {
            // The list form still matches on sAMAccountName, not on userPrincipalName.
            filter = "(&(objectClass=user)" + buildUsersFilter(filterUsers) + ")";
        } else {
            filter = "(&(objectClass=user))";
        }
        return filter;
    }

    /**
     * These are the attributes the full user data function reads; pass the short set only with the
     * short function, which reads sAMAccountName, userPrincipalName and objectSid.
     */
    public String[] buildFullAttributesForUser() {
        return new String[]{"displayName", "userPrincipalName", "sAMAccountName", "memberOf", "mail",
            "distinguishedName", "userAccountControl", "objectSid", "primaryGroupID"};
    }

    public String[] buildShortAttributesForUser() {
        return new String[]{"userPrincipalName", "sAMAccountName", "objectSid"};
    }

    public List<LdapUserAccount> getUsers(final LdapConnection connection,
                                          final Function<CompositeLdapUserDataDomain, LdapUserAccount> function,
                                          final String searchFilter, final String[] attrIDs) {
        final String domainName = connection.getDomainName();
        final List<LdapUserAccount> usersList = new ArrayList<>();
        final String defaultDomainName = "@" + domainName;

        byte[] cookie = null;
        try {
            final LdapContext ctx = connection.getContext();
            // The first page request is non-critical, so a server that ignores paging returns an
            // unpaged result with no cookie and the loop ends after one request.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, false)});
            int numberRequest = 0;
            do {
                final SearchControls ctls = new SearchControls();
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                ctls.setReturningAttributes(attrIDs);
                final NamingEnumeration<SearchResult> fetchData = ctx.search(toPath(domainName), searchFilter, ctls);
                numberRequest++;
                while (fetchData.hasMoreElements()) {
                    final SearchResult sr = fetchData.next();
                    // A null result from the function means the entry is skipped, not that the
                    // page ended.
                    final LdapUserAccount user = function.apply(new CompositeLdapUserDataDomain(sr, defaultDomainName));
                    if (user != null) {
                        usersList.add(user);
                    }
                }
                final Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (final Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            final PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    alerter.l7info("services.ad.fetch.all.users.no.control.were.sent");
                }
                ctx.setRequestControls(new Control[]{new PagedResultsControl(MAX_RECORDS_PER_REQUEST, cookie, true)});
            } while (cookie != null && numberRequest <= MAX_REQUEST);
            alerter.l7info("services.ad.fetch.all.users.number.request", numberRequest, MAX_RECORDS_PER_REQUEST);
            return usersList;
        } catch (final NamingException | IOException e) {
            alerter.error(e);
        } finally {
            try {
                connection.getContext().setRequestControls(null);
            } catch (final NamingException e) {
                alerter.error(e);
            }
        }
        return usersList;
    }

    /**
     * get groups confined for a single user
     *
     * @param connection ldap connection
     * @return set of user's groups
     */
    public Set<String> getUserGroups(final LdapConnection connection) {
        final Set<String> groups = new HashSet<>();
        // Active Directory does not list the primary group in memberOf, so it is looked up
        // separately and added to the groups from memberOf.
        final String userPrimaryGroups = getUserPrimaryGroup(connection);
        if (userPrimaryGroups != null) {
            groups.add(userPrimaryGroups);
        }
        try {
            final String[] attrIDs = {"memberOf"};
            final SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            final String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(connection.getUsername()) + "))";

            collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);
            // Nested resolution runs only when the setting is true; a failure there is logged and
            // yields no extra groups, so direct groups are still returned.
            if (isResolveNestedGroupsEnabled()) {
                groups.addAll(getUserNestedGroupNames(connection, getUserDistinguishedName(connection)));
            }
            return groups;
        } catch (final NamingException e) {
            alerter.error(e);
            return groups;
        }
    }

    /**
     * Resolves nested group memberships for a user.
     * <p>
     * Failures are handled leniently here (returns empty set). Callers requiring
     * explicit failure capture should use
     * {@link #getUserNestedGroupNamesStrict(LdapConnection, String)}.
     *
     * @param connection ldap connection
     * @param userDn distinguished name of the user
     * @return set of nested group names, or empty set if failed
     */
    public Set<String> getUserNestedGroupNames(final LdapConnection connection, final String userDn) {
        try {
            return getUserNestedGroupNamesStrict(connection, userDn);
        } catch (final NamingException e) {
            alerter.l7warn("services.ad.resolve.nested.groups.failed", userDn, Utils.getDescription(e));
            return new HashSet<>();
        }
    }

    /**
     * Resolves nested group memberships for a user.
     * <p>
     * Lists all groups the user is a member of, directly or through other groups,
     * using the in-chain matching rule. The user DN is escaped before it is put
     * into the filter.
     * <p>
     * Throws {@link NamingException} on AD query failure so callers can propagate or
     * surface the error.
     *
     * @param connection ldap connection
     * @param userDn distinguished name of the user
     * @return set of nested group names
     */
    public Set<String> getUserNestedGroupNamesStrict(final LdapConnection connection, final String userDn) throws NamingException {
        final Set<String> groups = new HashSet<>();
        // A blank or null DN returns an empty set without querying, which covers
        // getUserDistinguishedName finding no user.
        if (StringUtils.isBlank(userDn)) {
            return groups;
        }
        final String[] attrIDs = {"distinguishedName"};
        final SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The in-chain matching rule makes the server follow group nesting, so one search returns
        // direct and indirect groups. Example filter:
        // (&(objectClass=group)(member:<rule>:=cn=jdoe\28x\29,dc=corp)).
        final String filter = "(&(objectClass=group)(member:" + LDAP_MATCHING_RULE_IN_CHAIN + ":=" + escapeLdapFilterValue(userDn) + "))";

        collectItemNames(groups, connection.getDomainName(), connection.getContext(), controls, filter);
        return groups;
    }

    private String getUserDistinguishedName(final LdapConnection connection) throws NamingException {
        final String[] attrIDs = {"distinguishedName"};
        final SearchControls controls = new SearchControls();
        controls.setReturningAttributes(attrIDs);
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        final String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(connection.getUsername()) + "))";

        final NamingEnumeration<SearchResult> answer = connection.getContext().search(toPath(connection.getDomainName()), filter, controls);
        // Only the first matching entry is used; null is returned when there is none or it has no
        // distinguishedName.
        if (answer.hasMoreElements()) {
            final Attributes attrs = answer.next().getAttributes();
            if (attrs != null && attrs.get("distinguishedName") != null) {
                return (String) attrs.get("distinguishedName").get();
            }
        }
        return null;
    }

    /**
     * Escapes a value for safe interpolation into an LDAP search filter per RFC 4515.
     * Defense-in-depth against LDAP injection via crafted DN strings.
     *
     */
    private static String escapeLdapFilterValue(final String value) {
        // Escapes the characters with special meaning in a filter value, e.g. a*(b) becomes
        // a\2a\28b\29. Other characters, including non-ASCII, are copied unchanged; a null value
        // throws NullPointerException.
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(final CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                final SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                final String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                final String loginName = getLoginName(sr, defaultDomainName);
                //skip user without valid name
                if (loginName == null) {
                    return null;
                }
                final String strSid = getSid(sr);
                String primaryGroupSID = null;
                // The primary group SID is the user's SID with its last component replaced by
                // primaryGroupID, e.g. S-1-5-21-10-20-30-1105 with primaryGroupID 513 gives
                // S-1-5-21-10-20-30-513.
                if(sr.getAttributes().get("primaryGroupID") != null && strSid != null) {
                    primaryGroupSID = strSid.substring(0, strSid.lastIndexOf('-') + 1) + sr.getAttributes().get("primaryGroupID").get();
                }
                final LdapUserAccount account = new LdapUserAccount(loginName,
                    getDisplayName(sr, loginName),
                    getPropertyString(sr, "mail"),
                    getMemberOfForUser(sr),
                    isEnabled(sr),
                    strSid,
                    primaryGroupSID
                );
                account.setDistinguishedName(getPropertyString(sr, "distinguishedName"));
                return account;
            } catch (final NamingException e) {
                // A read failure on one entry is logged and drops only that user.
                alerter.error(e);
                return null;
            }
        }
    };

    private final Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserData = new Function<CompositeLdapUserDataDomain, LdapUserAccount>() {
        @Override
        public LdapUserAccount apply(final CompositeLdapUserDataDomain compositeLdapUserDataDomain) {
            try {
                final SearchResult sr = compositeLdapUserDataDomain.getSearchResult();
                final String defaultDomainName = compositeLdapUserDataDomain.getDefaultDomainName();
                final String loginName = getLoginName(sr, defaultDomainName);
                //skip user without valid name
                if(loginName == null) {
                    return null;
                }
                return new LdapUserAccount(loginName, getSid(sr));
            } catch (final NamingException e) {
                alerter.error(e);
                return null;
            }
        }
    };

    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getFullUserDataFunction() {
        return getFullUserData;
    }

    public Function<CompositeLdapUserDataDomain, LdapUserAccount> getShortUserDataFunction() {
        return getShortUserData;
    }


    /**
     * In case of any collision or unexpected(unsupported) login name
     * use UserPrincipalName value instead
     * Warn for potential collision
     * Return null in case UserPrincipalName is not available
     *
     * @param sr the search result
     * @param defaultDomainName default domain name
     * @return loginName to use
     * @throws NamingException optional
     */
    private String getLoginName(final SearchResult sr, final String defaultDomainName) throws NamingException {
        final String loginName;
        final String sAMAccountName = (String) sr.getAttributes().get("sAMAccountName").get();
        // A sAMAccountName that already contains '@' cannot be combined with a domain, so
        // userPrincipalName is used as the login name; without one the entry is skipped by
        // returning null.
        if (sAMAccountName.contains("@")) {
            if(sr.getAttributes().get("userPrincipalName") == null) {
                alerter.l7warn("services.ad.ldap.not.valid", sAMAccountName);
                return null;
            }
            loginName = (String) sr.getAttributes().get("userPrincipalName").get();
            alerter.l7warn("services.ad.ldap.containing.special.character.in.sAMAccountName", loginName, sAMAccountName);
        } else {
            final String userPrincipalName = sr.getAttributes().get("userPrincipalName") != null ? (String) sr.getAttributes().get("userPrincipalName").get() : null;
            final String domain;
            if (userPrincipalName != null && userPrincipalName.contains("@")) {
                domain = userPrincipalName.substring(userPrincipalName.lastIndexOf('@'));
            }
            else {
                domain = defaultDomainName;
            }
            // A UPN suffix that differs from the configured domain is still used for the login
            // name; it only produces a warning.
            if (!domain.equalsIgnoreCase(defaultDomainName)) {
                alerter.l7warn("services.ad.ldap.upn.not.have.domain.name.like.configuration", sAMAccountName, userPrincipalName);
            }
            loginName = sAMAccountName + domain;
        }
        return loginName;
    }

    /**
     * Search the domain with the given filter and collect the common names of all returned attribute values
     * @param result the returned
     * @param domainName domain name
     * @param ctx provided context
     * @param searchControls provided controls
     * @param filter provided filter string
     * @throws NamingException
     */
    private void collectItemNames(final Collection<String> result, final String domainName, final DirContext ctx,
                                  final SearchControls searchControls, final String filter) throws NamingException {
        final NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, searchControls);
        while (answer.hasMoreElements()) {
            final SearchResult sr = answer.next();
            final Attributes attrs = sr.getAttributes();

            if (attrs != null) {
                // Every value of every returned attribute is reduced to its CN, so the attribute
                // list requested decides what is collected.
                for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements(); ) {
                    final Attribute attr = (Attribute) ae.next();
                    for (final Enumeration values = attr.getAll(); values.hasMoreElements(); ) {
                        final String item = (String) values.nextElement();
                        // Example: CN=Sales,OU=Groups,DC=corp gives sales; values without a cn
                        // part are skipped.
                        final String itemName = extractCn(item);
                        if (itemName != null) {
                            result.add(itemName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Build a list of groups if needed
     *
     * @param filterGroups list of required groups
     * @return empty string if the list is empty
     */
    private String buildGroupsFilter(final List<String> filterGroups) {
        if (filterGroups != null && !filterGroups.isEmpty()) {
            // Example: [a, b] gives (|(cn=a)(cn=b)); null or empty gives "".
            final StringBuilder builder = new StringBuilder("(|");
            for (final String filterGroup : filterGroups) {
                builder.append("(cn=").append(escapeLdapFilterValue(filterGroup)).append(")");
            }
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    /**
     * build a list of users if needed
     *
     * @param filterUsers list of required users
     * @return empty string if the list is empty
     */
    private String buildUsersFilter(final List<String> filterUsers) {
        if (filterUsers != null && !filterUsers.isEmpty()) {
            // Example: [jdoe, asmith] gives (|(sAMAccountName=jdoe)(sAMAccountName=asmith)); null
            // or empty gives "".
            final StringBuilder builder = new StringBuilder("(|");
            for (final String filterUser : filterUsers) {
                builder.append("(sAMAccountName=").append(escapeLdapFilterValue(filterUser)).append(")");
            }
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    /**
     * Gets a primary group for a given user.
     *
     * @param connection LDAP connection
     * @return a primary group if exists
     */
    public String getUserPrimaryGroup(final LdapConnection connection) {
        String primaryGroupSID = null;
        String primaryGroupName = null;
        try {
            final LdapContext ctx = connection.getContext();
            final String[] attrIDs = {"objectSid", "primaryGroupID"};
            final SearchControls controls = new SearchControls();
            controls.setReturningAttributes(attrIDs);
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            final String domainName = connection.getDomainName();
            final String filter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilterValue(connection.getUsername()) + "))";
            final NamingEnumeration<SearchResult> answer = ctx.search(toPath(domainName), filter, controls);

            SearchResult searchResult = null;
            if (answer.hasMoreElements()) {
                searchResult = answer.nextElement();
                //only one entry expected to put this check
                if (answer.hasMoreElements()) {
                    return primaryGroupName;
                }

                final String strPrimaryGroupID = (String) searchResult.getAttributes().get("primaryGroupID").get();
                final byte[] objectSID = (byte[]) searchResult.getAttributes().get("objectSid").get();
                final String strObjectSid = decodeSid(objectSID);
                // Same derivation as for full user data: keep the user SID up to and including its
                // last '-', then append primaryGroupID.
                primaryGroupSID = strObjectSid.substring(0, strObjectSid.lastIndexOf('-') + 1) + strPrimaryGroupID;
            }
            if (primaryGroupSID == null) {
                return primaryGroupName;
            }

            final String searchFilter = "(&(objectClass=group)(objectSid=" + primaryGroupSID + "))";
            final SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"sAMAccountName"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            final NamingEnumeration<SearchResult> results = ctx.search(toPath(domainName), searchFilter, searchControls);
            if (results.hasMoreElements()) {
                searchResult = results.nextElement();
                //only one entry expected to put this check
                if (results.hasMoreElements()) {
                    return primaryGroupName;
                }
                primaryGroupName = (String) searchResult.getAttributes().get("sAMAccountName").get();
            }
            //make it lower case
            return primaryGroupName == null ? null : primaryGroupName.toLowerCase();
        } catch (final NamingException e) {
            alerter.error(e);
            return primaryGroupName;
        }
    }

    private static String decodeSid(final byte[] sid) {
        final StringBuilder strSid = new StringBuilder("S-");

        // get version
        final int revision = sid[0];
        strSid.append(revision);

        //next byte is the count of sub-authorities
        final int countSubAuths = sid[1] & 0xFF;

        //get the authority
        long authority = 0;
        for (int i = 2; i <= 7; i++) {
            authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
        }
        strSid.append("-");
        strSid.append(Long.toHexString(authority));

        //iterate all the sub-auths
        int offset = 8;
        final int size = 4; //4 bytes for each sub auth
        for (int j = 0; j < countSubAuths; j++) {
            long subAuthority = 0;
            // Sub-authorities are little-endian and read unsigned; bytes 01 04 00 00 give 1 + 4 *
            // 256 = 1025.
            for (int k = 0; k < size; k++) {
                subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
            }

            strSid.append("-").append(subAuthority);
            offset += size;
        }
        return strSid.toString();
    }

    /**
     * Extract a common name from a group path assuming the path starts with a CN
     *
     * @param path the path
     * @return the group name
     * @deprecated this method is not reliable, i.e. if the first node is not a CN
     */
    @Deprecated
    private String extractCn(String path) {
        path = path.toLowerCase();
        final String[] parts = path.split(",");
        for (final String part : parts) {
            // The input is lowercased first, so the returned name is lowercase and takes the text
            // after the first '=' of the first part starting with cn.
            if (part.startsWith("cn")) {
                return part.split("=")[1];
            }
        }
        return null;
    }

    /**
     * Gets a list of servers based on the domain's SRV records.
     * @param ldapDomain the LDAP domain
     * @return each value is in the format of
     {@code 0 100 389 dc01.corp.example.}
     * @throws NamingException
     */
    protected List<String> getSRVRecords(final String ldapDomain) throws NamingException {
        // lookup the SRV record for the given domain.
        final DirContext context = (DirContext) NamingManager.getURLContext("dns", new Hashtable<String, Object>());
        final String ldapDNSUrl = "dns:///_ldap._tcp." + ldapDomain;
        final String[] attrIds = { "SRV" };
        final Attributes attributes;
        try {
            attributes = context.getAttributes(ldapDNSUrl, attrIds);
        } finally {
            context.close();
        }
        final Attribute servers = attributes.get("SRV");
        final List<String> serverRecords = new LinkedList<>();
        // Records are kept in the order the DNS provider returns them; nothing here sorts by
        // priority or weight.
        for (int i = 0; i < servers.size(); i++) {
            final String s = (String) servers.get(i);
            serverRecords.add(s);
        }
        return serverRecords;
    }

    public LdapConnection createConnection(final LdapConnectionInfo connectionInfo) throws NamingException {
        final Hashtable<String, Object> env = getEnvironment(connectionInfo);
        // return objectSID as raw bytes
        env.put("java.naming.ldap.attributes.binary", "objectSID");
        return new LdapConnection(
            connectionInfo.getDomainName(),
            connectionInfo.getUsername(),
            connectionInfo.getLdapServerUrl(), new InitialLdapContext(env, null));
    }

    private Hashtable<String, Object> getEnvironment(final LdapConnectionInfo connectionInfo) {
        final String ldapServerUrl = connectionInfo.getLdapServerUrl();
        final Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Timeouts are in milliseconds; a missing or non-numeric setting falls back to 10000 here
        // and 2000 for connect.
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getTimeoutSetting(
            "system.auth.ad.integration.read.timeout", 10000)));
        env.put(Context.REFERRAL, resolveFollowReferralModeString(connectionInfo.getFollowReferralsMode()));
        env.put(Context.PROVIDER_URL, ldapServerUrl);
        env.put(Context.SECURITY_CREDENTIALS, connectionInfo.getPassword());

        // LDAPS binds with simple authentication and a user@domain principal; plain LDAP binds
        // with GSS-SPNEGO and the bare username, and only that branch sets a connect timeout.
        if (ldapServerUrl.startsWith("ldaps")) {
            // use SSL connection builds user DN
            env.put("java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName());
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            // The principal is built as username@domain, so username must be given without a
            // domain here.
            final String principal = getPrincipal(connectionInfo.getDomainName(), connectionInfo.getUsername());
            env.put(Context.SECURITY_PRINCIPAL, principal);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, GSS_SPNEGO);
            env.put(Context.SECURITY_PRINCIPAL, connectionInfo.getUsername());
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getTimeoutSetting(
                "system.auth.ad.integration.connect.timeout", 2000)));
        }
        return env;
    }

    private String resolveFollowReferralModeString(final FOLLOW_REFERRALS_MODE followReferralsMode) {
        final String mode;
        // The returned strings are the JNDI values for Context.REFERRAL.
        switch (followReferralsMode) {
            case FOLLOW:
                mode = "follow";
                break;
            case IGNORE:
                mode = "ignore";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported mode: " + followReferralsMode);
        }
        return mode;
    }

    private String getPrincipal(final String domainName, final String username) {
        return username + "@" + domainName;
    }

    /**
     * Gets the domain name in a path format.
     * By convention, the distinguished name, dn, of this object is used
     * to identify this component that represents an entry.
     *
     * Example: the domain name <em>corp.example</em> will result in the
     * distinguished name <em>dc=corp,dc=example</em>.
     *
     * @param domainName the domain name
     * @return  the entry's distinguished name. An empty string if unnamed.
     */
    private String toPath(final String domainName) {
        final StringBuilder buf = new StringBuilder();
        // Empty labels are skipped, so corp..example. gives dc=corp,dc=example.
        for (final String token : domainName.split("\\.")) {
            if (token.length() == 0) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append("dc=").append(token);
        }
        return buf.toString();
    }

    private List<String> getMemberOfForUser(final SearchResult sr) throws NamingException {
        final List<String> result = new ArrayList<>();
        if (sr.getAttributes().get("memberOf") != null) {
            final Attribute memberOf = sr.getAttributes().get("memberOf");
            final int size = memberOf.size();
            for (int i = 0; i < size; i++) {
                // One CN per memberOf value, case kept; a value with no cn part adds null.
                result.add(extractCnWithoutLowerCase((String) memberOf.get(i)));
            }
        }
        return result;
    }

    /**
     * Extract a common name from a group path assuming the path starts with a CN
     *
     * @param path the path
     * @return the group name
     */
    private String extractCnWithoutLowerCase(final String path) {
        final String[] parts = path.split(",");
        for (final String part : parts) {
            // Needs more than three characters, so an empty "cn=" part is skipped; the case of the
            // value is kept, e.g. CN=Sales,OU=x gives Sales.
            if ((part.length() > 3) && part.substring(0, 2).equalsIgnoreCase("cn")) {
                return part.split("=")[1];
            }
        }
        return null;
    }

    public List<String> getNonExistingGroups(final LdapConnection connection, final String preferredGroups) {
        final List<String> tempGroups = extractGroupsAsList(preferredGroups);
        // Null is returned when no groups were requested, an empty list when all requested groups
        // exist.
        if (CollectionUtils.isEmpty(tempGroups)) {
            return null;
        }
        final Set<String> allAdGroups = getAllGroups(connection, tempGroups);

        final List<String> notExistingGroups = new ArrayList<>(tempGroups.size());
        for (final String tempGroup : tempGroups) {
            // Both sides are lowercase: the input from extractGroupsAsList and the names from
            // getAllGroups.
            if (allAdGroups != null && !allAdGroups.contains(tempGroup)) {
                notExistingGroups.add(tempGroup);
            }
        }
        return notExistingGroups;
    }

    /**
     * Check if the given number is over maximum.
     *
     * @param number comparable number
     * @return true if over maximum
     */
    public boolean isOverMaximum(int number) {
        // With the current values the limit is 5 * 1000 = 5000, the most getAllGroupsWithSid reads
        // in one call.
        return number > MAX_REQUEST * MAX_RECORDS_PER_REQUEST;
    }

    private boolean isEnabled(final SearchResult sr) throws NamingException {
        //user is enabled by default
        boolean enabled = true;
        // An account without userAccountControl is treated as enabled.
        if (sr.getAttributes().get("userAccountControl") != null) {
            final String userAccountControl = (String) sr.getAttributes().get("userAccountControl").get();
            // The account counts as disabled when this bit is set; e.g. 514 & 2 = 2 is disabled,
            // 512 & 2 = 0 is enabled.
            if ((Long.parseLong(userAccountControl) & USER_ENABLED_FLAG) != 0) {
                enabled = false;
            }
        }
        return enabled;
    }

    private String getDisplayName(final SearchResult sr, final String loginName) throws NamingException {
        final String displayName = getPropertyString(sr, "displayName");
        return displayName != null ? displayName : loginName.split("@")[0];
    }

    private String getPropertyString(final SearchResult sr, final String property) throws NamingException {
        return sr.getAttributes().get(property) != null ? (String) sr.getAttributes().get(property).get() : null;
    }

    private String getSid(final SearchResult sr) throws NamingException {
        // Returns null when objectSid is missing, so the account is built without a SID.
        if (sr.getAttributes().get("objectSid") != null) {
            final byte[] byteSid = (byte[]) sr.getAttributes().get("objectSid").get();
            return decodeSid(byteSid);
        }
        return null;
    }
}
