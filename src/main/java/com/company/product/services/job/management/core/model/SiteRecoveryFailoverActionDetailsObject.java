/*
 * Holds the failover settings of one source object inside a site recovery failover action's
 * details, behind the SourceObject interface so that code written for job objects can read and
 * edit it. Stored columns cover the source and savepoint, where and how the target is created
 * (name, storage, folder, network, cloud instance settings), re-IP, application-aware processing
 * and an opaque custom state. The object owns its component mappings: they are added one by one,
 * copied from an existing NIC mapping, or replaced as a whole by updateComponentMappings, which
 * keeps the same list instance. The link to the parent details is only read here, never written.
 */
package com.company.product.services.job.management.core.model;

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
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Collection;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Persisted failover settings for one source object. Field access means Hibernate reads and writes
 * the fields directly and bypasses the setters. Second-level caching is off here, while the
 * component mappings use READ_WRITE. Many SourceObject members have no column: their getters
 * return a fixed value, and their setters ignore the argument but still return this, so chained
 * calls keep working.
 */
@Entity
@Table(name = "SiteRecoveryFailoverActionDetailsObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class SiteRecoveryFailoverActionDetailsObject implements SourceObject {
    /**
     * Generated by the database on insert, so it stays null on a new object until the session
     * flushes it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Not nullable and has no default, so it must be set before the first save.
     */
    @Basic
    @Column(name = "Position", nullable=false)
    private Integer position;

    /**
     * Read-only mapping: with insertable and updatable false, this entity never writes the details
     * key column. It only reads the parent through it, lazily, and no setter exists for it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="SiteRecoveryFailoverActionDetailsId",insertable = false, updatable = false)
    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

    /**
     * Required: an object without a source vid cannot be saved.
     */
    @Basic
    @Column(name = "SourceVid", nullable=false)
    private String sourceVid;

    @Basic
    @Column(name = "SavepointVid", nullable=true)
    private String savepointVid;

    /**
     * Loaded eagerly, so getParentContainer works outside the session; null means the object has
     * no container.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name="ParentContainerId", nullable=true)
    private SiteRecoveryFailoverActionDetailsContainer parentContainer;

    @Basic
    @Column(name = "TargetVid", nullable=true)
    private String targetVid;

    @Basic
    @Column(name = "TargetName", nullable=true)
    private String targetName;

    /**
     * Loaded eagerly and fully owned: saving or deleting this object does the same to its
     * mappings, and a mapping dropped from the list is deleted. The foreign key is written from
     * this side. The field starts null, so a new instance needs setComponentMappings before either
     * add method or updateComponentMappings is called.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsObjectId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> componentMappings;

    @Basic
    @Column(name = "TargetInstanceType", nullable=true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable=true)
    private Boolean launchIntoEc2Classic;

    @Basic
    @Column(name = "TargetLuVid", nullable=true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable=true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable=true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable=true)
    private String targetInstanceAccessType;

    @Basic
    @Column(name = "TargetStoragePath", nullable=true)
    private String targetStoragePath;

    @Basic
    @Column(name = "TargetStorageVid", nullable=true)
    private String targetStorageVid;

    @Basic
    @Column(name = "TargetVmFolderVid", nullable=true)
    private String targetVmFolderVid;

    @Basic
    @Column(name = "ReipEnabled", nullable=true)
    private Boolean reipEnabled;

    @Basic
    @Column(name = "ReipCredentialVid", nullable=true)
    private String reipCredentialVid;

    /**
     * Opaque bytes kept as a binary LOB of up to 1000000 bytes; this class only stores and returns
     * them.
     */
    @Lob
    @Basic(fetch= FetchType.LAZY)
    @Type(type="binary")
    @Column(name="CustomState", nullable=true, length=1000000)
    private byte[] customState;

    @Basic
    @Column(name = "IsolatedNetworkIdentifier", nullable=true)
    private String isolatedNetworkIdentifier;

    /**
     * Not nullable with no default, so it must be set before saving, unlike the other Boolean
     * columns here.
     */
    @Basic
    @Column(name = "AppAwareEnabled", nullable=false)
    private Boolean appAwareEnabled;

    @Basic
    @Column(name = "credentialVid", nullable=true)
    private String credentialVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * The name reported is the target's name, not the source's, so it is null until setTargetName
     * is called.
     */
    @Override
    public String getName() {
        return this.targetName;
    }

    /**
     * Returns the interface type, while several other setters here return this concrete class.
     */
    public SourceObject setId(final Long id) {
        this.id = id;
        return this;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentContainer;
    }

    /**
     * Casts to this entity's own container type: a container of another kind throws
     * ClassCastException, and null passes the cast and clears the link.
     */
    @Override
    public SourceObject setParentContainer(final SourceContainer sourceContainer) {
        this.parentContainer = (SiteRecoveryFailoverActionDetailsContainer) sourceContainer;
        return this;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public SourceObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public SourceObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getSavepointVid() {
        return savepointVid;
    }

    @Override
    public SourceObject setSavepointVid(String savepointVid) {
        this.savepointVid = savepointVid;
        return this;
    }

    @Override
    public String getCredentialVid() {
        return credentialVid;
    }

    @Override
    public SourceObject setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid() {
        return null;
    }

    @Override
    public SourceObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
        return this;
    }

    @Override
    public String getTargetVid() {
        return targetVid;
    }

    /**
     * The narrowed return type lets a chain continue with members of this class without a cast.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    public SiteRecoveryFailoverActionDetails getSiteRecoveryFailoverActionDetails() {
        return siteRecoveryFailoverActionDetails;
    }

    /**
     * Returns the managed list itself, not a copy, so adding to or removing from it changes what
     * is saved.
     */
    @Override
    public List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> getComponentMappings() {
        return componentMappings;
    }

    /**
     * Stores the given list instance itself. Every element must be a
     * SiteRecoveryFailoverActionDetailsObjectComponentMapping: the cast is unchecked, so a wrong
     * element only fails when it is read. Hibernate rejects a loaded orphan-removal collection
     * whose instance has been replaced, which is why updateComponentMappings edits the existing
     * list instead.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        this.componentMappings = (List<SiteRecoveryFailoverActionDetailsObjectComponentMapping>) componentMappings;
        return this;
    }

    /**
     * Replaces the contents while keeping the same managed list instance, so orphan removal still
     * works. For example, existing [A, B] given [B, C] becomes [B, C], and A is deleted at flush.
     * A null argument throws at addAll after the clear has already emptied the list.
     */
    @Override
    public SiteRecoveryFailoverActionDetailsObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // This check is needed because clearing first would also empty the argument, leaving
        // nothing to copy back.
        if ( this.componentMappings == componentMappings ) {
            return this;
        }
        this.componentMappings.clear();
        this.componentMappings.addAll((Collection<? extends SiteRecoveryFailoverActionDetailsObjectComponentMapping>)componentMappings);
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetInstanceType(final String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setLaunchIntoEc2Classic(final Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return targetLuVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetLuVid(String targetLuVid) {
        this.targetLuVid = targetLuVid;
        return this;
    }

    /**
     * Only the configured LU vid is stored; its current counterpart reads null even right after
     * setTargetLuCurrentVid.
     */
    @Override
    public String getTargetLuCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetLuCurrentVid(final String targetLuCurrentVid) {
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return targetVpcVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetVpcVid(final String targetVpcVid) {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return targetKeyPairVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetKeyPairVid(final String targetKeyPairVid) {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return targetInstanceAccessType;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetInstanceAccessType(final String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    @Override
    public String getTargetStoragePath() {
        return targetStoragePath;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetStoragePath(String targetStoragePath) {
        this.targetStoragePath = targetStoragePath;
        return this;
    }

    /**
     * Neither current storage value is stored, so both read null whatever was set; only
     * targetStoragePath and targetStorageVid persist.
     */
    @Override
    public String getTargetStorageCurrentPath() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentPath(final String targetStorageCurrentPath) {
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetStorageCurrentVid(final String targetStorageCurrentVid) {
        return this;
    }

    /**
     * No pool target is stored at all: both the configured and the current pool vid read null.
     */
    @Override
    public String getTargetPoolVid() {
        return null;
    }

    @Override
    public SourceObject setTargetPoolVid(final String targetPoolCurrentVid) {
        return this;
    }

    @Override
    public String getTargetPoolCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
        return this;
    }

    /**
     * Only targetName is stored; the current name always reads null.
     */
    @Override
    public String getTargetCurrentName() {
        return null;
    }

    @Override
    public SourceObject setTargetCurrentName(final String targetCurrentName) {
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setTargetStorageVid(final String targetStorageVid) {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return targetVmFolderVid;
    }

    @Override
    public SourceObject setTargetVmFolderVid(final String targetVmFolderVid) {
        this.targetVmFolderVid = targetVmFolderVid;
        return this;
    }

    /**
     * Only the configured folder vid persists; the current one always reads null.
     */
    @Override
    public String getTargetVmFolderCurrentVid() {
        return null;
    }

    @Override
    public SourceObject setTargetVmFolderCurrentVid(final String targetVmFolderCurrentVid) {
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return reipEnabled;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setReipEnabled(Boolean reipEnabled) {
        this.reipEnabled = reipEnabled;
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return reipCredentialVid;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setReipCredentialVid(final String reipCredentialVid) {
        this.reipCredentialVid = reipCredentialVid;
        return this;
    }

    @Override
    public byte[] getCustomState() {
        return customState;
    }

    @Override
    public SiteRecoveryFailoverActionDetailsObject setCustomState(byte[] customState) {
        this.customState = customState;
        return this;
    }

    /**
     * Returns a new empty array on each call, never null, unlike getCustomState, which returns
     * null when nothing was stored.
     */
    @Override
    public byte[] getVerificationCustomState() {
        return new byte[0];
    }

    @Override
    public SourceObject setVerificationCustomState(final byte[] componentVerificationCustomState) {
        return this;
    }

    /**
     * Flags are not stored: getFlags is null and setFlags and setFlag do nothing, so a flag set
     * here cannot be read back.
     */
    @Override
    public Long getFlags() {
        return null;
    }

    /**
     * These objects belong to a failover action's details, not to a job, so there is never a job
     * to return.
     */
    @Override
    public Job getJob() {
        return null;
    }

    @Override
    public SourceObject setFlags(Long flags) {
        return this;
    }

    @Override
    public void setFlag(long flag, boolean set) {
    }

    @Override
    public Boolean getAppAwareEnabled() {
        return appAwareEnabled;
    }

    @Override
    public SourceObject setAppAwareEnabled(Boolean appAwareEnabled) {
        this.appAwareEnabled = appAwareEnabled;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return this.isolatedNetworkIdentifier;
    }

    @Override
    public SourceObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
        return this;
    }

    /**
     * No runtime info is kept for these objects; callers get null.
     */
    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        return null;
    }

    /**
     * Returns null rather than an empty list, so a caller that loops over the children must check
     * for null first.
     */
    @Override
    public List<SourceObject> getChildren() {
        return null;
    }

    /**
     * Log truncation for Exchange and SQL always reads false here, and setting it has no effect.
     */
    @Override
    public boolean getExchangeLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        return false;
    }

    @Override
    public SourceObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        return this;
    }

    /**
     * Returns a boxed false, never null, even though the return type allows null.
     */
    @Override
    public Boolean getFileIndexingEnabled() {
        return false;
    }

    @Override
    public SourceObject setFileIndexingEnabled(final Boolean fileIndexingEnabled) {
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime() {
        return null;
    }

    @Override
    public SourceObject setRemoveBoDatetime(final DateTime removeBoDatetime) {
        return this;
    }

    /**
     * Builds a mapping whose current type, target vid and target start equal to the configured
     * ones, then appends it to the owned list. The new mapping is saved with this object through
     * the cascade.
     */
    @Override
    public void addNewComponentMapping(final String sourceVid,
                                       final ComponentMapping.MAPPING_TYPE type,
                                       final String targetVid,
                                       final String target,
                                       final String sourceIdentifier) {
        SiteRecoveryFailoverActionDetailsObjectComponentMapping mapping =
                new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
        // Each configured value is written twice, once as the configured value and once as its
        // current counterpart, so a fresh mapping shows no pending change.
        mapping.setSourceVid(sourceVid)
                .setType(type)
                .setTypeCurrent(type)
                .setTargetVid(targetVid)
                .setTargetCurrentVid(targetVid)
                .setTarget(target)
                .setTargetCurrent(target)
                .setSourceIdentifier(sourceIdentifier);

        this.componentMappings.add(mapping);
    }

    /**
     * Copies every setting of existingCm except the source vid, which becomes newSourceVid. The
     * copied values include the type, target, security groups, availability zone and primary IP.
     * The existing mapping is left unchanged, and the type is copied as it is, not checked.
     */
    @Override
    public void addNewNicComponentMappingFromExistingComponent(final String newSourceVid,
                                                               final ComponentMapping existingCm) {
        SiteRecoveryFailoverActionDetailsObjectComponentMapping mapping =
                new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
        // The current values are seeded from existingCm's configured values, not from its current
        // ones, so any difference pending on the original is not carried over.
        mapping.setSourceVid(newSourceVid)
                .setType(existingCm.getType())
                .setTypeCurrent(existingCm.getType())
                .setTargetVid(existingCm.getTargetVid())
                .setTargetCurrentVid(existingCm.getTargetVid())
                .setTarget(existingCm.getTarget())
                .setTargetCurrent(existingCm.getTarget())
                .setSourceIdentifier(existingCm.getSourceIdentifier())
                .setSecurityGroupVids(existingCm.getSecurityGroupVids())
                .setSecurityGroupCurrentVids(existingCm.getSecurityGroupVids())
                .setAvailabilityZoneVid(existingCm.getAvailabilityZoneVid())
                .setAvailabilityZoneCurrentVid(existingCm.getAvailabilityZoneVid())
                .setPrimaryIp(existingCm.getPrimaryIp())
                .setPrimaryIpCurrent(existingCm.getPrimaryIp());

        this.componentMappings.add(mapping);
    }

    /**
     * Prints only scalar columns: the parent details, the container, the component mappings and
     * the custom state bytes are left out, so nothing is loaded or dumped when logging.
     */
    @Override
    public String toString() {
        return "SiteRecoveryFailoverActionDetailsObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + targetVid + '\'' +
                ", targetName='" + targetName + '\'' +
                ", targetLuVid='" + targetLuVid + '\'' +
                ", targetVpcVid='" + targetVpcVid + '\'' +
                ", targetInstanceType='" + targetInstanceType + '\'' +
                ", launchIntoEc2Classic=" + launchIntoEc2Classic +
                ", targetKeyPairVid='" + targetKeyPairVid + '\'' +
                ", targetInstanceAccessType='" + targetInstanceAccessType + '\'' +
                ", reipCredentialVid='" + reipCredentialVid + '\'' +
                '}';
    }
}
