package com.company.product.hypervisors.office365.util;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.microsoft.graph.models.User;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

/**
 * Helpers of the Microsoft 365 integration: Graph sessions for stored objects, the type group
 * templates of the inventory tree, and the classification of sign-in and Graph failures (by the
 * Microsoft identity platform's AADSTS codes and Graph's error codes in the messages).
 */
public final class Office365Utils {

    private Office365Utils() {
    }

    // ------------------------------------------------------------------ Graph sessions

    /**
     * The certificate stored under the vid, as the Graph library takes it; null when there is no
     * such certificate.
     */
    public static CertificateInfo getCertificateInfo(final GenericResolver gr, final String certificateVid) throws Exception {
        // a vid that names no stored certificate (another type, or none) finds nothing
        Class<?> type = certificateVid == null ? null : InventoryTypeService.getTypeInfoFromVid(certificateVid).getClazz();
        if (type == null || !Certificate.class.isAssignableFrom(type)) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public CertificateInfo execute() {
                Certificate certificate = InventoryUtils.get(gr, certificateVid);
                return certificate == null ? null : new CertificateInfo(certificate.getCertificate(), certificate.getPassword());
            }
        });
    }

    /**
     * An open Graph session as the application of the item's discovery item. The caller closes it.
     */
    public static ExchangeGraphService createExchangeService(final GenericResolver gr,
                                                             final DiscoveryItemAware<Office365DiscoveryItem> item,
                                                             final LoggerInfo loggerInfo) throws Exception {
        ExchangeGraphHostInfo hostInfo = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public ExchangeGraphHostInfo execute() throws Exception {
                Object local = gr.reattach(item);
                @SuppressWarnings("unchecked")
                Office365DiscoveryItem di = ((DiscoveryItemAware<Office365DiscoveryItem>) (local != null ? local : item)).getDiscoveryItem();
                di = gr.reattach(di);
                CertificateInfo certificateInfo = di.getAuthType().isCertificate()
                        ? getCertificateInfo(gr, di.getClientCertificateVid())
                        : null;
                return new ExchangeGraphHostInfo(di.getTenantId(), di.getClientId(), di.getClientSecret(), certificateInfo);
            }
        });
        return new ExchangeGraphService(hostInfo, loggerInfo);
    }

    // ------------------------------------------------------------------ names for logs

    /**
     * Short name of the kind of object, for log lines ("User", "Drive", "Site"...).
     */
    public static String getClassName(final Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    public static String getPluralClassName(final Object object) {
        String name = getClassName(object);
        return name.endsWith("s") ? name + "es" : name + "s";
    }

    // ------------------------------------------------------------------ type group templates

    private static Office365TypeGroup typeGroup(final Office365TypeGroup.TYPE type, final String key) {
        return new Office365TypeGroup(type, Lang.get(key));
    }

    public static Office365TypeGroup getMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.MAILBOX, "office365.type.group.mailboxes");
    }

    public static Office365TypeGroup getUserMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.USER_MAILBOX, "office365.type.group.user.mailboxes");
    }

    public static Office365TypeGroup getOtherMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.OTHER_MAILBOX, "office365.type.group.other.mailboxes");
    }

    public static Office365TypeGroup getGroupMailboxTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.GROUP_MAILBOX, "office365.type.group.group.mailboxes");
    }

    public static Office365TypeGroup getOneDriveTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.ONE_DRIVE, "office365.type.group.onedrive");
    }

    public static Office365TypeGroup getUserOneDriveTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.USER_DRIVE, "office365.type.group.user.onedrive");
    }

    public static Office365TypeGroup getSharePointSiteTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_SITE, "office365.type.group.sites");
    }

    public static Office365TypeGroup getSharePointPersonalTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL, "office365.type.group.personal.sites");
    }

    public static Office365TypeGroup getSharePointNonPersonalTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL, "office365.type.group.non.personal.sites");
    }

    public static Office365TypeGroup getSharePointSiteGroupTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.SHARE_POINT_GROUP, "office365.type.group.group.sites");
    }

    public static Office365TypeGroup getTeamTypeGroup() {
        return typeGroup(Office365TypeGroup.TYPE.TEAM, "office365.type.group.teams");
    }

    // ------------------------------------------------------------------ users and mailboxes

    /**
     * A user with at least one assigned licence.
     */
    public static boolean hasLicense(final User user) {
        return user != null && user.assignedLicenses != null && !user.assignedLicenses.isEmpty();
    }

    /**
     * Mailbox kinds that can be backed up: user, shared, group, and the resource (room,
     * equipment) and linked mailboxes. Unknown ones cannot.
     */
    public static boolean isSupportedMailboxType(final ExchangeMailbox.MAILBOX_TYPE mailboxType) {
        return mailboxType != null && mailboxType != ExchangeMailbox.MAILBOX_TYPE.UNKNOWN;
    }

    /**
     * The protocol's entry type id of a stored object (mailbox, group mailbox, OneDrive, site,
     * team), or null for anything else.
     */
    public static Integer getBackupObjectType(final Object object) {
        if (object instanceof ExchangeMailbox mailbox) {
            return Office365Constants.OWNER_TYPE.GROUP.equals(mailbox.getOwnerType())
                    ? JavaProtocolExtender.EntryType.GROUP_MAILBOX.getId()
                    : JavaProtocolExtender.EntryType.MAILBOX.getId();
        }
        if (object instanceof OneDrive oneDrive) {
            return Office365Constants.OWNER_TYPE.GROUP.equals(oneDrive.getOwnerType())
                    ? JavaProtocolExtender.EntryType.GROUP_ONE_DRIVE.getId()
                    : JavaProtocolExtender.EntryType.ONE_DRIVE.getId();
        }
        if (object instanceof SharePoint) {
            return JavaProtocolExtender.EntryType.SHARE_POINT.getId();
        }
        if (object instanceof Team) {
            return JavaProtocolExtender.EntryType.TEAM.getId();
        }
        return null;
    }

    // ------------------------------------------------------------------ failure classification

    /**
     * True when the message of the throwable or of any of its causes contains one of the texts
     * (case-insensitive).
     */
    private static boolean chainContains(final Throwable t, final String... texts) {
        Throwable current = t;
        int depth = 0;
        while (current != null && depth++ < 20) {
            String message = current.getMessage();
            if (message != null) {
                String lower = message.toLowerCase();
                for (String text : texts) {
                    if (lower.contains(text.toLowerCase())) {
                        return true;
                    }
                }
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return false;
    }

    private static boolean chainHas(final Throwable t, final Class<? extends Throwable> clazz) {
        Throwable current = t;
        int depth = 0;
        while (current != null && depth++ < 20) {
            if (clazz.isInstance(current)) {
                return true;
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        return false;
    }

    /** The client secret has expired (AADSTS7000222). */
    public static boolean isKeyExpiredException(final Throwable t) {
        return chainContains(t, "AADSTS7000222");
    }

    /** The same check, for callers that look at a whole failure rather than its root cause. */
    public static boolean isExpiredAzureClientSecretThrowable(final Throwable t) {
        return isKeyExpiredException(t);
    }

    /** The application's certificate has expired. */
    public static boolean isCertificateExpiredException(final Throwable t) {
        return chainHas(t, CertificateExpiredException.class)
                || chainContains(t, "AADSTS700027: Client assertion contains an expired", "certificate has expired", "certificate expired");
    }

    /** The certificate is not the application's, not yet valid or cannot be read. */
    public static boolean isCertificateInvalidException(final Throwable t) {
        return chainHas(t, CertificateNotYetValidException.class)
                || chainContains(t, "AADSTS700027", "AADSTS700024", "AADSTS700023", "keystore password was incorrect");
    }

    /** Graph refused access (HTTP 403 for the application). */
    public static boolean isAccessDeniedException(final Throwable t) {
        return chainContains(t, "Authorization_RequestDenied", "ErrorAccessDenied", "Insufficient privileges", "403 : Forbidden");
    }

    /** SharePoint refused access to a site. */
    public static boolean isAccessDeniedSharePointException(final Throwable t) {
        return chainContains(t, "accessDenied", "Access denied. You do not have permission");
    }

    /** The application has not been consented in the tenant. */
    public static boolean isNotConsentedClienIdException(final Throwable t) {
        return chainContains(t, "AADSTS65001", "AADSTS650052", "AADSTS7000229", "AADSTS500011");
    }

    /** The tenant or user has no licence for the service. */
    public static boolean isNotLicensedException(final Throwable t) {
        return chainContains(t, "does not have a SPO license", "is not licensed", "no license", "Tenant does not have a SPO license");
    }

    /** Multi-factor authentication blocks the user name/password sign-in. */
    public static boolean isEnabledMfaException(final Throwable t) {
        return chainContains(t, "AADSTS50076", "AADSTS50079", "AADSTS50074");
    }

    /** Wrong tenant, application, user name or password. */
    public static boolean isNotAuthorizedException(final Throwable t) {
        return chainContains(t, "AADSTS700016", "AADSTS90002", "AADSTS50126", "AADSTS50034", "AADSTS90023", "401 : Unauthorized",
                "InvalidAuthenticationToken");
    }

    /** SharePoint refused the user's sign-in. */
    public static boolean isNotAuthorizedSharePointException(final Throwable t) {
        return chainContains(t, "The sign-in name or password does not match", "idcrl", "Unauthorized (401)");
    }

    /** The client secret is wrong (AADSTS7000215). */
    public static boolean isInvalidClientSecret(final Throwable t) {
        return chainContains(t, "AADSTS7000215");
    }

    /** A personal Microsoft account (consumer) was used, which Graph application access does not serve. */
    public static boolean isMicrosoftPersonalAccountException(final Throwable t) {
        return chainContains(t, "AADSTS50020", "AADSTS500200", "personal Microsoft account");
    }
}
