/*
 * Maps a tenant row and the records hanging off it. License allocation, state, alarm statistics,
 * an optional inventory reference and optional remote-tenant details are cascading one-to-one
 * links, while labels, transporter hosts and backup repositories go through join tables. Editable
 * profile fields come in pairs, a live value and a "Desired" value. Edits are staged on the
 * desired side; applyEditChanges copies them to live, rollbackEditChanges copies live back over
 * them, and both forward to the license allocation record. The uuid tells whether the tenant has
 * been created, the type tells local from remote tenants, and setters return this for chaining.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = Tenant.TENANT_TABLE_NAME)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tenant implements Identifiable {

    public static final String TENANT_TABLE_NAME = "Tenants";

    /**
     * These strings must equal the Java field names below, because TenantFilter passes them to
     * getDeclaredField. Renaming a field without updating its constant makes that lookup throw
     * NoSuchFieldException.
     */
    public static final String UUID_FIELD = "uuid";
    public static final String TYPE_FIELD = "type";
    public static final String REMOTE_TENANT_INFO_FIELD = "remoteTenantInfo";
    public static final String INVENTORY_REFERENCE_FIELD = "tenantInventoryReference";

    public enum TYPE {
        LOCAL_TENANT,
        REMOTE_TENANT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    /**
     * A null or empty value marks a tenant that has not been created yet; see isNew.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Staging copy of name: applyEditChanges moves it into name, and rollbackEditChanges
     * overwrites it with name. The other Desired fields below pair with their live field the same
     * way.
     */
    @Basic
    @Column(name = "NameDesired", nullable = false)
    private String nameDesired;

    /**
     * CascadeType.ALL makes saving, merging or deleting the tenant do the same to its allocation
     * record. applyEditChanges and rollbackEditChanges call into this record without a null check,
     * so every tenant must have one.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "LicenseAllocationInfoId", nullable = false)
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * Labels are saved or updated along with the tenant but not deleted with it. SUBSELECT loads
     * the labels of all tenants from one query in a single extra query rather than one query per
     * tenant.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinTable(name = "TenantToLabel", joinColumns = @JoinColumn(name = "Id"))
    @Fetch(FetchMode.SUBSELECT)
    private List<Label> labels;

    /**
     * When the schema is generated from this mapping, the column definition replaces the derived
     * DDL and declares a NOT NULL column with an empty-string default.
     */
    @Basic
    @Column(name = "Email", nullable = true, columnDefinition = ("VARCHAR(2048) NOT NULL DEFAULT ''"))
    private String email;

    @Basic
    @Column(name = "EmailDesired", nullable = true, columnDefinition = ("VARCHAR(2048) NOT NULL DEFAULT ''"))
    private String emailDesired;

    @Basic
    @Column(name = "Phone", nullable = true)
    private String phone;

    @Basic
    @Column(name = "PhoneDesired", nullable = true)
    private String phoneDesired;

    @Basic
    @Column(name = "Website", nullable = true)
    private String website;

    @Basic
    @Column(name = "WebsiteDesired", nullable = true)
    private String websiteDesired;

    /**
     * Same column-definition pattern as email, with a 1024-character limit.
     */
    @Basic
    @Column(name = "Address", nullable = true, columnDefinition = ("VARCHAR(1024) NOT NULL DEFAULT ''"))
    private String address;

    @Basic
    @Column(name = "AddressDesired", nullable = true, columnDefinition = ("VARCHAR(1024) NOT NULL DEFAULT ''"))
    private String addressDesired;

    @Basic
    @Column(name = "Logo", nullable = true)
    private String logo;

    /**
     * Boolean wrapper, but the column is not nullable, so showName and showNameDesired must both
     * be set before the row is flushed.
     */
    @Basic
    @Column(name = "ShowName", nullable = false)
    private Boolean showName;

    @Basic
    @Column(name = "ShowNameDesired", nullable = false)
    private Boolean showNameDesired;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * State and stats use non-null join columns, unlike the inventory reference and remote info
     * below. A tenant is therefore persisted together with its StateInfo and StatsInfo rows
     * through the cascade.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StatsInfoId", nullable = false)
    private StatsInfo statsInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "TenantInventoryReferenceId")
    private TenantInventoryReference tenantInventoryReference;

    /**
     * Optional link; isRemoteTenant checks only the type, not whether this record is present.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteTenantInfoId")
    private RemoteTenantInfo remoteTenantInfo;

    /**
     * Lazy, so reading this list after the Hibernate session has closed fails with
     * LazyInitializationException unless it was loaded earlier. There is no cascade, so the hosts
     * must already be persisted.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantToRemoteNode"
            , joinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id")
            , inverseJoinColumns = @JoinColumn(name = "RemoteNodeId", referencedColumnName = "Id")
    )
    private List<TransporterHost> transporterHosts;

    /**
     * One-to-many through a join table rather than a foreign key on the repository table. Like
     * transporterHosts, it is lazy and not cascaded.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantRepositoryReferences"
            , joinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id")
            , inverseJoinColumns = @JoinColumn(name = "BackupRepositoryId", referencedColumnName = "Id")
    )
    private List<BackupRepository> backupRepositories;

    /**
     * Both timestamps use the same custom Hibernate type as StatsInfo and may be null. Nothing in
     * this class sets them, so callers must.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    public StatsInfo getStatsInfo() {
        return this.statsInfo;
    }

    public Tenant setStatsInfo(final StatsInfo statsInfo) {
        this.statsInfo = statsInfo;
        return this;
    }

    public StateInfo getStateInfo() {
        return this.stateInfo;
    }

    public Tenant setStateInfo(final StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public TenantInventoryReference getTenantInventoryReference() {
        return this.tenantInventoryReference;
    }

    public Tenant setTenantInventoryReference(final TenantInventoryReference tenantInventoryReference) {
        this.tenantInventoryReference = tenantInventoryReference;
        return this;
    }

    public RemoteTenantInfo getRemoteTenantInfo() {
        return this.remoteTenantInfo;
    }

    public Tenant setRemoteTenantInfo(final RemoteTenantInfo remoteTenantInfo) {
        this.remoteTenantInfo = remoteTenantInfo;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public Tenant setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Tenant setName(final String name) {
        this.name = name;
        return this;
    }

    public LicenseAllocationInfo getLicenseAllocationInfo() {
        return this.licenseAllocationInfo;
    }

    public Tenant setLicenseAllocationInfo(final LicenseAllocationInfo licenseAllocationInfo) {
        this.licenseAllocationInfo = licenseAllocationInfo;
        return this;
    }

    public List<Label> getLabels() {
        return this.labels;
    }

    public Tenant setLabels(final List<Label> labels) {
        this.labels = labels;
        return this;
    }

    public String getEmail() {
        return this.email;
    }

    public Tenant setEmail(final String email) {
        this.email = email;
        return this;
    }

    public String getPhone() {
        return this.phone;
    }

    public Tenant setPhone(final String phone) {
        this.phone = phone;
        return this;
    }

    public String getWebsite() {
        return this.website;
    }

    public Tenant setWebsite(final String website) {
        this.website = website;
        return this;
    }

    public String getAddress() {
        return this.address;
    }

    public Tenant setAddress(final String address) {
        this.address = address;
        return this;
    }

    public String getLogo() {
        return this.logo;
    }

    public Tenant setLogo(final String logo) {
        this.logo = logo;
        return this;
    }

    public Boolean getShowName() {
        return this.showName;
    }

    public Tenant setShowName(final Boolean showName) {
        this.showName = showName;
        return this;
    }

    public List<TransporterHost> getTransporterHosts() {
        return transporterHosts;
    }

    public Tenant setTransporterHosts(List<TransporterHost> transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public List<BackupRepository> getBackupRepositories() {
        return backupRepositories;
    }

    public Tenant setBackupRepositories(List<BackupRepository> backupRepositories) {
        this.backupRepositories = backupRepositories;
        return this;
    }

    public DateTime getAdded() {
        return this.added;
    }

    public Tenant setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public Tenant setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getNameDesired() {
        return nameDesired;
    }

    public Tenant setNameDesired(final String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public String getEmailDesired() {
        return emailDesired;
    }

    public Tenant setEmailDesired(final String emailDesired) {
        this.emailDesired = emailDesired;
        return this;
    }

    public String getPhoneDesired() {
        return phoneDesired;
    }

    public Tenant setPhoneDesired(final String phoneDesired) {
        this.phoneDesired = phoneDesired;
        return this;
    }

    public String getWebsiteDesired() {
        return websiteDesired;
    }

    public Tenant setWebsiteDesired(final String websiteDesired) {
        this.websiteDesired = websiteDesired;
        return this;
    }

    public String getAddressDesired() {
        return addressDesired;
    }

    public Tenant setAddressDesired(final String addressDesired) {
        this.addressDesired = addressDesired;
        return this;
    }

    public Boolean getShowNameDesired() {
        return showNameDesired;
    }

    public Tenant setShowNameDesired(final Boolean showNameDesired) {
        this.showNameDesired = showNameDesired;
        return this;
    }

    public TYPE getType() {
        return this.type;
    }

    public Tenant setType(final TYPE type) {
        this.type = type;
        return this;
    }

    /**
     * True for a null or empty uuid, so "" counts as new just like no uuid. Any non-empty string,
     * even " ", counts as existing.
     */
    public boolean isNew() {
        return this.uuid == null || this.uuid.isEmpty();
    }

    /**
     * Compares the enum constant with ==, so a null type gives false rather than throwing.
     */
    public boolean isRemoteTenant() {
        return TYPE.REMOTE_TENANT == this.type;
    }

    /**
     * Copies each Desired field into its live counterpart in one chain, then lets the license
     * allocation record apply its own staged changes. Example: name "A" with nameDesired "B"
     * leaves both as "B". Logo, type and the other linked records are untouched.
     */
    public Tenant applyEditChanges() {
        setName(getNameDesired())
                .setEmail(getEmailDesired())
                .setPhone(getPhoneDesired())
                .setWebsite(getWebsiteDesired())
                .setAddress(getAddressDesired())
                .setShowName(getShowNameDesired());

        // Throws NullPointerException if no allocation record is set.
        getLicenseAllocationInfo().applyEditChanges();
        return this;
    }

    /**
     * Reverse of applyEditChanges: the live values overwrite the staged ones, discarding pending
     * edits to name, email, phone, website, address and showName. Example: name "A" with
     * nameDesired "B" leaves both as "A". The license allocation record then rolls back its own
     * staged changes.
     */
    public Tenant rollbackEditChanges() {
        setNameDesired(getName())
                .setEmailDesired(getEmail())
                .setPhoneDesired(getPhone())
                .setWebsiteDesired(getWebsite())
                .setAddressDesired(getAddress())
                .setShowNameDesired(getShowName());

        getLicenseAllocationInfo().rollbackEditChanges();
        return this;
    }

}
