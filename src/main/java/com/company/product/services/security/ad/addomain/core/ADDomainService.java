/*
 * Manages Active Directory domain records through the generic resolver, and every public method
 * runs as the master tenant. The lookups build on getDomainByStates, which loads all domains and
 * filters them by state in memory; the name checks, the count and the synchronization check reuse
 * it and treat DELETED domains as absent. testDomain resolves a controller, binds, checks the
 * integrated groups and closes any connection it opened. saveDomain checks that the name is unique
 * before it creates or updates a domain. Removal only marks the domain, its groups and its users
 * as deleted and saves them, and each method with a try block reports its failures as
 * AdDomainServiceException.
 */
package com.company.product.services.security.ad.addomain.core;

import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.security.ad.addomain.core.call.AdDomainConnectionInfo;
import com.company.product.services.security.ad.addomain.core.call.DisableADDomainsRequest;
import com.company.product.services.security.ad.addomain.core.call.SaveDomainRequest;
import com.company.product.services.security.ad.addomain.core.call.TestDomainRequest;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The Active Directory domains whose groups and users may sign in: test a connection, save, enable/disable, remove.
 * Domains live in the master tenant's database.
 */
@Service
public class ADDomainService {

    /**
     * Every read and save of domains, groups and users in this service goes through this resolver.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private LdapManagementService ldapManagementService;
    /**
     * Holds the per-domain locks; isDomainBeingSynchronized reads a held lock as a synchronization
     * in progress.
     */
    @Autowired
    private LockService lockService;
    /**
     * Records domain created, updated and removed events by message key and domain name.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Loads every domain and keeps those whose state is in the collection, so the cost grows with
     * the total number of domains, and an empty collection gives an empty list.
     */
    @RunAsMasterTenant
    public List<ADDomain> getDomainByStates(Collection<ADDomain.STATE> states) throws AdDomainServiceException {
        try {
            return gr.getAll(ADDomain.class).stream()
                    .filter(d -> states.contains(d.getState()))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * The domain (not deleted) with this DNS or short name, ignoring case; null when there is none.
     */
    @RunAsMasterTenant
    public ADDomain getExistDomainByDomainName(String domainName) throws AdDomainServiceException {
        // A null or empty name returns null without touching the database.
        if (StringUtils.isEmpty(domainName)) {
            return null;
        }
        // Only ENABLED and DISABLED domains are searched, so the name of a DELETED domain counts
        // as unused.
        for (ADDomain d : getDomainByStates(List.of(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED))) {
            // Matches the full DNS name or the short name, ignoring case: a domain stored as
            // "corp.example.com" with name "CORP" is found by "CORP.EXAMPLE.COM" and by "corp".
            // The first match in list order wins.
            if (domainName.equalsIgnoreCase(d.getDomainName()) || domainName.equalsIgnoreCase(d.getName())) {
                return d;
            }
        }
        return null;
    }

    @RunAsMasterTenant
    public List<ADDomain> getExistingADDomains(Long... ids) throws AdDomainServiceException {
        try {
            List<ADDomain> result = new ArrayList<>();
            // A null varargs array gives an empty list.
            if (ids != null) {
                for (ADDomain d : gr.get(ADDomain.class, ids)) {
                    // Null entries and DELETED domains are skipped silently, so the result can be
                    // shorter than ids.
                    if (d != null && d.getState() != ADDomain.STATE.DELETED) {
                        result.add(d);
                    }
                }
            }
            return result;
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    @RunAsMasterTenant
    public int getActiveDomainCount() throws AdDomainServiceException {
        // Counts only ENABLED domains; DISABLED ones are not counted.
        return getDomainByStates(List.of(ADDomain.STATE.ENABLED)).size();
    }

    @RunAsMasterTenant
    public boolean isDomainNameExist(String domainName) throws AdDomainServiceException {
        return getExistDomainByDomainName(domainName) != null;
    }

    /**
     * A domain is being synchronized while its lock is held.
     */
    @RunAsMasterTenant
    public boolean isDomainBeingSynchronized() throws AdDomainServiceException {
        for (ADDomain d : getDomainByStates(List.of(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED))) {
            // Returns on the first locked domain; DELETED domains are never checked.
            if (lockService.isLocked(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds to a domain controller of the domain with the given account and checks that the groups to integrate
     * exist. Returns true; a failure is thrown with its reason.
     *
     * @param useStoredPassword take the stored password of the domain when the request has none
     */
    @RunAsMasterTenant
    public boolean testDomain(TestDomainRequest request, boolean useStoredPassword) throws AdDomainServiceException {
        LdapConnection connection = null;
        try {
            AdDomainConnectionInfo info = request.getConnectInfo();
            // The stored password is looked up when asked for or when the request has none.
            // resolvePassword still prefers a non-null request password, so useStoredPassword=true
            // with password "x" tests with "x".
            String password = resolvePassword(info, useStoredPassword || info.getPassword() == null);
            // Catches both a missing stored password and an empty request password before any
            // network call.
            if (StringUtils.isEmpty(password)) {
                throw new AdDomainServiceException(Lang.get("services.ad.domain.null.password"));
            }
            // Picks a reachable controller, taking the preferred one and LDAPS into account; null
            // means none could be reached.
            String ldapServer = ldapManagementService.getLdapServer(info.getDomainName(), info.getPreferredDc(), info.isUseLdaps());
            if (ldapServer == null) {
                throw new AdDomainServiceException(Lang.get("services.auth.ad.login.domain.controller.not.reachable"));
            }
            // Binds using the chosen server, the domain name, the account and the configured
            // referral mode; a failed bind is thrown with the reason from the LDAP layer.
            LdapAuthenticateResponse response = ldapManagementService.authenticate(new LdapConnectionInfo(ldapServer,
                    info.getDomainName(), info.getUsername(), password, ldapManagementService.getFollowReferralsModeOption()));
            if (!response.isSuccess()) {
                throw new AdDomainServiceException(response.getReason());
            }
            // Kept in the outer variable so finally can close it; before this point no connection
            // is open.
            connection = response.getConnection();
            // An empty group list skips the group lookup entirely.
            List<String> groups = LdapManagementService.extractGroupsAsList(request.getIntegratedGroups());
            if (!groups.isEmpty()) {
                Set<String> found = ldapManagementService.getAllGroups(connection, groups);
                List<String> missing = new ArrayList<>();
                for (String g : groups) {
                    // A null lookup result counts every requested group as missing; for groups A,
                    // B and C with only A found, the error names "B, C".
                    if (found == null || !found.contains(g)) {
                        missing.add(g);
                    }
                }
                if (!missing.isEmpty()) {
                    throw new AdDomainServiceException(Lang.get("services.auth.ad.login.groups.incorrect", String.join(", ", missing)));
                }
            }
            return true;
        } catch (AdDomainServiceException e) {
            // Failures that already carry a localized message pass through as they are; only other
            // throwables get wrapped.
            throw e;
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        } finally {
            // Runs on success and on failure, so a connection opened before a failed group check
            // is still closed.
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Creates the domain or updates it (found by id, else by {@code currentDomainName}). A request without password
     * keeps the stored one.
     */
    @RunAsMasterTenant
    public ADDomain saveDomain(SaveDomainRequest request) throws AdDomainServiceException {
        try {
            AdDomainConnectionInfo info = request.getConnectInfo();
            ADDomain domain = null;
            // Looks the domain up by id first; if that finds nothing, the current name from the
            // request is tried, and that name may also match a short name.
            if (info.getDomainId() != null) {
                domain = gr.get(ADDomain.class, info.getDomainId());
            }
            if (domain == null && request.getCurrentDomainName() != null) {
                domain = getExistDomainByDomainName(request.getCurrentDomainName());
            }
            DateTime now = DatetimeUtils.getCurrentDatetime();
            boolean isNew = domain == null;
            // On an update, looks for any existing domain that already uses the new name.
            ADDomain sameName = isNew ? null : getExistDomainByDomainName(info.getDomainName());
            // Rejects the change only when that name belongs to a different domain: renaming to
            // "sales.example.com" fails while "sales.example.com" exists, but saving a domain
            // under its own name passes because the match is the domain itself.
            if (sameName != null && !StringUtils.equalsIgnoreCase(sameName.getDomainName(), domain.getDomainName())) {
                throw new AdDomainServiceException(Lang.get("services.ad.domain.name.exists", info.getDomainName()));
            }
            if (isNew) {
                // A new domain must not clash with the DNS name or short name of any ENABLED or
                // DISABLED domain.
                if (isDomainNameExist(info.getDomainName())) {
                    throw new AdDomainServiceException(Lang.get("services.ad.domain.name.exists", info.getDomainName()));
                }
                // New domains start ENABLED, with connection state NONE and an added time; updates
                // keep the values they already have.
                domain = new ADDomain().setAdded(now).setState(ADDomain.STATE.ENABLED)
                        .setConnectionState(ADDomain.CONNECTION_STATE.NONE);
            }
            // The short name is recomputed from the DNS name on every save, so a rename changes it
            // too; useLdaps is read from the request, not from the connection info.
            domain.setDomainName(info.getDomainName())
                    .setName(shortName(info.getDomainName()))
                    .setUserName(info.getUsername())
                    .setUseLdaps(request.isUseLdaps())
                    .setIntegratedGroups(request.getIntegratedGroups())
                    .setRefreshInMinutes(request.getRefreshInMinutes())
                    .setUpdated(now);
            // On an update the stored preferred controller is kept, unless the caller asks to
            // change it or none is stored yet.
            if (isNew || request.isChangeExistingPreferredDc() || domain.getPreferredDc() == null) {
                domain.setPreferredDc(info.getPreferredDc());
            }
            // A null password keeps the stored one; an empty string would replace it.
            if (info.getPassword() != null) {
                domain.setPassword(info.getPassword());
            }
            // The instance returned by save replaces the local one, so the caller gets the saved
            // instance.
            domain = gr.save(domain);
            alerter.l7info(isNew ? "services.ad.domain.created" : "services.ad.domain.updated", domain.getDomainName());
            return domain;
        } catch (AdDomainServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void disableADDomains(DisableADDomainsRequest request) throws AdDomainServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Missing ids and DELETED domains are skipped, so a deleted domain cannot be enabled
            // again here.
            for (ADDomain domain : getExistingADDomains(request.getIds())) {
                // isDisable true gives DISABLED and false gives ENABLED; each domain is saved on
                // its own.
                domain.setState(request.isDisable() ? ADDomain.STATE.DISABLED : ADDomain.STATE.ENABLED).setUpdated(now);
                gr.save(domain);
            }
        } catch (AdDomainServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    /**
     * Marks the domains deleted, with their groups and the users that came from them.
     */
    @RunAsMasterTenant
    public void removeADDomains(List<ADDomain> domains) throws AdDomainServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (ADDomain domain : domains) {
                // The domain passed in is reattached, and the queries and saves below use the
                // instance gr returns.
                ADDomain target = gr.reattach(domain);
                // The domain's groups are marked DELETED rather than removed, and the periodic
                // cleanup job later passes deleted groups to ADGroupService.
                for (ADGroup group : gr.getMultipleByAttribute(ADGroup.class, null, "adDomain", target)) {
                    group.setState(ADGroup.STATE.DELETED).setUpdated(now);
                    gr.save(group);
                }
                // Users from this domain are soft-deleted through markDeleted before the domain
                // itself is marked.
                for (User user : gr.getMultipleByAttribute(User.class, null, User.AD_DOMAIN_FIELD, target)) {
                    gr.save(user.markDeleted());
                }
                // The domain is marked last. A failure stops the loop, so the domains after it in
                // the list are left unchanged.
                target.setState(ADDomain.STATE.DELETED).setUpdated(now);
                gr.save(target);
                alerter.l7info("services.ad.domain.removed", target.getDomainName());
            }
        } catch (Throwable t) {
            throw new AdDomainServiceException(t);
        }
    }

    private String resolvePassword(AdDomainConnectionInfo info, boolean fromStore) {
        // Without the store flag, the request password is returned even when it is null.
        if (!fromStore) {
            return info.getPassword();
        }
        if (info.getPassword() != null) {
            return info.getPassword();
        }
        // Falls back to the stored password only when the request carries a domain id, so a new
        // domain has nothing to fall back to.
        ADDomain stored = info.getDomainId() != null ? gr.get(ADDomain.class, info.getDomainId()) : null;
        return stored != null ? stored.getPassword() : null;
    }

    /** "corp.example.com" gives "CORP". */
    private static String shortName(String domainName) {
        if (domainName == null) {
            return null;
        }
        // With no dot, or a dot at position 0, the whole name is kept, so "local" gives "LOCAL".
        int dot = domainName.indexOf('.');
        // Locale.ROOT keeps the upper-casing the same whatever the server locale is.
        return (dot > 0 ? domainName.substring(0, dot) : domainName).toUpperCase(Locale.ROOT);
    }
}
