/*
 * Stores one Microsoft 365 tenant connection as a JPA entity at the root of the discovery
 * hierarchy, together with its services and flags. An edit writes the live fields, and
 * areCriticalChanges compares them with the baselines. The caller then either calls
 * applyEditChanges to accept them or rollbackEditChanges to restore them. Only applyEditChanges
 * fills the baselines, and several baseline columns are declared not null, so it has to run before
 * a new item is first stored. Accessibility comes from the owned StateInfo, not from a stored
 * condition.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Root of the Microsoft 365 discovery hierarchy: one tenant with the application (client) that
 * reads it through Microsoft Graph. Every editable connection field has a "Previous" twin with
 * the last applied value, so an edit can be compared with it and rolled back.
 */
@Entity
@Table(name = "office365_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365DiscoveryItem implements DiscoveryItem {

    /**
     * Entity attribute names for queries, not column names ("tenantId" against the column
     * "TenantId"), so they must follow the fields if those are renamed.
     */
    public static final String COLUMN_TENANT_ID = "tenantId";
    public static final String COLUMN_CLIENT_ID = "clientId";
    public static final String COLUMN_CLIENT_CERTIFICATE_VID = "clientCertificateVid";

    /**
     * How the application signs in: with a client secret or with an uploaded certificate.
     */
    public enum AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE;

        public boolean isCertificate() {
            return CERTIFICATE == this;
        }
    }

    /**
     * Services of the tenant that discovery reads. Persisted by constant name (EnumListConverter),
     * so constants must not be renamed.
     */
    public enum DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM;

        /**
         * Services whose access must be checked with the stored user name and password as well
         * (SharePoint is read with the user's delegated rights).
         */
        public static List<DISCOVERY_SERVICE> getExplicitUsernamePasswordCheckServices() {
            // A fixed-size list built anew on each call, so callers cannot add or remove entries.
            return Arrays.asList(SHARE_POINT);
        }
    }

    /**
     * Assigned by the database on insert, so it stays null until the item is first flushed. The
     * alarm events copy it as their parameter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Owned by the item: every operation cascades, so saving or removing the item saves or removes
     * its StateInfo. It is loaded together with the item.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious", nullable = false)
    private String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientId;

    @Basic
    @Column(name = "ClientIdPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientIdPrevious;

    /**
     * Null on an instance built without setAuthType. getAuthType then reports CLIENT_SECRET, and
     * applyEditChanges stores that default as the baseline.
     */
    @Basic
    @Column(name = "AuthType", nullable = false)
    private AUTH_TYPE authType;

    @Basic
    @Column(name = "AuthTypePrevious", nullable = false)
    private AUTH_TYPE authTypePrevious;

    @Basic
    @Column(name = "ClientSecret")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    @Basic
    @Column(name = "ClientCertificateVid")
    private String clientCertificateVid;

    @Basic
    @Column(name = "ClientCertificateVidPrevious")
    private String clientCertificateVidPrevious;

    @Basic
    @Column(name = "Username")
    private String username;

    @Basic
    @Column(name = "UsernamePrevious")
    private String usernamePrevious;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * One column written by EnumListConverter. The field starts as an empty list, yet the getter,
     * areCriticalChanges and rollbackEditChanges still guard against null.
     */
    @Column(name = "DiscoveryServices", nullable = false)
    @Convert(converter = EnumListConverter.class)
    private List<DISCOVERY_SERVICE> discoveryServices = new ArrayList<>();

    @Column(name = "DiscoveryServicesPrevious", nullable = false)
    @Convert(converter = EnumListConverter.class)
    private List<DISCOVERY_SERVICE> discoveryServicesPrevious = new ArrayList<>();

    /**
     * These three flags have no baseline. Changing them never makes areCriticalChanges true, and
     * rollbackEditChanges leaves them as edited.
     */
    @Basic
    @Column(name = "PermissionsAutoGranted", nullable = false)
    private boolean permissionsAutoGranted;

    @Basic
    @Column(name = "EnabledMfa", nullable = false)
    private boolean enabledMfa;

    @Basic
    @Column(name = "EnabledTeamsExportApi", nullable = false)
    private boolean enabledTeamsExportApi;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Boxed and starting at FALSE, but the setter accepts null.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification = Boolean.FALSE;

    @Override
    public Long getId() {
        return id;
    }

    public Office365DiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365DiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The root of the hierarchy: no parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Only OK counts as accessible, and a missing StateInfo yields INACCESSIBLE, so the result
        // is false then.
        return getState() == Stateful.STATE.OK;
    }

    /**
     * Condition is not kept for the root; accessibility comes from the state.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return null;
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
    }

    /**
     * A missing StateInfo counts as INACCESSIBLE.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        // Null counts as false.
        return Boolean.TRUE.equals(preventModification);
    }

    public Office365DiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Office365DiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * Read-only: only applyEditChanges changes this value.
     */
    public String getNamePrevious() {
        return namePrevious;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Office365DiscoveryItem setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantIdPrevious() {
        return tenantIdPrevious;
    }

    public String getClientId() {
        return clientId;
    }

    public Office365DiscoveryItem setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientIdPrevious() {
        return clientIdPrevious;
    }

    public AUTH_TYPE getAuthType() {
        // After rollbackEditChanges with no earlier baseline the field is null again, and this
        // returns CLIENT_SECRET.
        return authType == null ? AUTH_TYPE.CLIENT_SECRET : authType;
    }

    /**
     * No auth type means the client secret.
     */
    public Office365DiscoveryItem setAuthType(AUTH_TYPE authType) {
        this.authType = authType == null ? AUTH_TYPE.CLIENT_SECRET : authType;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Office365DiscoveryItem setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public Office365DiscoveryItem setClientCertificateVid(String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getClientCertificateVidPrevious() {
        return clientCertificateVidPrevious;
    }

    public String getUsername() {
        return username;
    }

    public Office365DiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Office365DiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Never null: an item without services gives an empty list.
     */
    public List<DISCOVERY_SERVICE> getDiscoveryServices() {
        // When set, the live list is returned, so a caller's changes reach the item. In the null
        // case the new list is detached, and additions to it are lost.
        return discoveryServices == null ? new ArrayList<>() : discoveryServices;
    }

    public Office365DiscoveryItem setDiscoveryServices(List<DISCOVERY_SERVICE> discoveryServices) {
        // Copies the argument, so later changes to the caller's list do not reach the item; null
        // becomes an empty list.
        this.discoveryServices = discoveryServices == null ? new ArrayList<>() : new ArrayList<>(discoveryServices);
        return this;
    }

    public boolean isPermissionsAutoGranted() {
        return permissionsAutoGranted;
    }

    public Office365DiscoveryItem setPermissionsAutoGranted(boolean permissionsAutoGranted) {
        this.permissionsAutoGranted = permissionsAutoGranted;
        return this;
    }

    public boolean isEnabledMfa() {
        return enabledMfa;
    }

    public Office365DiscoveryItem setEnabledMfa(boolean enabledMfa) {
        this.enabledMfa = enabledMfa;
        return this;
    }

    public boolean isEnabledTeamsExportApi() {
        return enabledTeamsExportApi;
    }

    public Office365DiscoveryItem setEnabledTeamsExportApi(boolean enabledTeamsExportApi) {
        this.enabledTeamsExportApi = enabledTeamsExportApi;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Office365DiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Office365DiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Office365DiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    /**
     * Makes the current values the new baseline, so areCriticalChanges gives false until the next
     * edit.
     */
    public Office365DiscoveryItem applyEditChanges() {
        namePrevious = name;
        tenantIdPrevious = tenantId;
        clientIdPrevious = clientId;
        // Stores the defaulted value, so a null authType is baselined as CLIENT_SECRET and
        // compares equal afterwards.
        authTypePrevious = getAuthType();
        clientSecretPrevious = clientSecret;
        clientCertificateVidPrevious = clientCertificateVid;
        usernamePrevious = username;
        passwordPrevious = password;
        // A copy, so later edits to the live list cannot shift the baseline.
        discoveryServicesPrevious = new ArrayList<>(getDiscoveryServices());
        return this;
    }

    /**
     * True when anything discovery depends on differs from the last applied values. The name
     * alone is not critical.
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal, so an absent secret that stays absent is
        // no change. Auth type goes through getAuthType, so an item never applied reports a change
        // from it alone: CLIENT_SECRET against a null baseline. Services are compared as sets,
        // ignoring order and repeats, so [TEAM, ONE_DRIVE] against [ONE_DRIVE, TEAM, TEAM] is no
        // change.
        return ObjectUtils.notEqual(tenantId, tenantIdPrevious)
                || ObjectUtils.notEqual(clientId, clientIdPrevious)
                || ObjectUtils.notEqual(getAuthType(), authTypePrevious)
                || ObjectUtils.notEqual(clientSecret, clientSecretPrevious)
                || ObjectUtils.notEqual(clientCertificateVid, clientCertificateVidPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious)
                || !new java.util.HashSet<>(getDiscoveryServices()).equals(
                        new java.util.HashSet<>(discoveryServicesPrevious == null ? new ArrayList<>() : discoveryServicesPrevious));
    }

    /**
     * Restores every compared field from its baseline; the name keeps its edited value.
     */
    public Office365DiscoveryItem rollbackEditChanges() {
        // Uses the values from the last applyEditChanges. If it never ran, every field goes back
        // to null and the services to an empty list.
        tenantId = tenantIdPrevious;
        clientId = clientIdPrevious;
        // Assigned directly, so a null baseline leaves the field null, which getAuthType reads as
        // CLIENT_SECRET.
        authType = authTypePrevious;
        clientSecret = clientSecretPrevious;
        clientCertificateVid = clientCertificateVidPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        // Copied, so the restored list and the baseline can be edited independently.
        discoveryServices = discoveryServicesPrevious == null ? new ArrayList<>() : new ArrayList<>(discoveryServicesPrevious);
        return this;
    }

    /**
     * Shows the raw authType field, which can print null where getAuthType would give
     * CLIENT_SECRET.
     */
    @Override
    public String toString() {
        // Secrets and passwords are left out.
        return "Office365DiscoveryItem{id=" + id + ", name='" + name + "', tenantId='" + tenantId
                + "', clientId='" + clientId + "', authType=" + authType
                + ", discoveryServices=" + discoveryServices + '}';
    }
}
