/*
 * Stores one protected object of a job and where and how it is restored or replicated, as a JPA
 * entity whose JobId column is written only by the owning Job's objects list. Job.addSourceObject
 * links an object in memory; addChild then hangs children off it, but the children are saved
 * through the job's childObjects list, so the job must be linked before children are added.
 * Component mappings are an owned, eagerly loaded list that updateComponentMappings refills in
 * place, so orphan removal deletes dropped rows. The two mapping factory methods start each
 * mapping's current values equal to its requested ones, and setFlag edits the flags bit set
 * without touching other bits.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One source object of a job (a VM, a share, a backup...) with its target placement, stored in
 * JobObjects. Every target setting has a desired value and a "Current" value (see SourceObject).
 * The job writes JobId; this side only reads it. The object owns its component mappings and its
 * runtime info.
 */
@Entity
@Table(name = "JobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobObject implements SourceObject {

    /**
     * Property names for query code; each must stay equal to the field name it points at ("job",
     * "sourceVid"), or queries built from them fail at run time.
     */
    public static final String JOB_FIELD = "job";
    public static final String SOURCE_VID_FIELD = "sourceVid";

    /**
     * Filled by the database identity column when the row is inserted, so a new object has a null
     * id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is read-only here, so calling setJob on a loaded object does not move its row to
     * another job; only the owning job's objects list changes JobId.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", insertable = false, updatable = false)
    private Job job;

    /**
     * The container this object was found in, null when the object was added on its own.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ParentContainerId", nullable = true)
    private JobContainer parentContainer;

    /**
     * Loaded with the object and returned in Id order. Cascade and orphan removal mean that saving
     * the object saves its mappings, and a mapping dropped from this exact list instance is
     * deleted at flush; that is why replacing the list goes through updateComponentMappings.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobObjectId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

    /**
     * Children (for example the VMs of a vApp). The job saves and removes them through its
     * childObjects list; this side writes ParentJobObjectId.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentJobObjectId", nullable = true)
    @OrderBy(clause = "Position ASC, Id ASC")
    private List<ChildJobObject> children = new ArrayList<>();

    /**
     * Owned one-to-one: saved and deleted with this object, and setting a different info (or null)
     * deletes the previous row at flush through orphan removal.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobObjectRuntimeInfoId", nullable = true)
    private JobObjectRuntimeInfo jobObjectRuntimeInfo;

    /**
     * Only a reference: no cascade, so setting or clearing it never saves or deletes the recovery
     * point itself.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SelectedRealtimeRecoveryPointId", nullable = true)
    private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

    /**
     * Primitive boolean for a non-null column, so a new object stores false unless set.
     */
    @Basic
    @Column(name = "ExchangeLogTruncationEnabled", nullable = false)
    private boolean exchangeLogTruncationEnabled;

    @Basic
    @Column(name = "SqlLogTruncationEnabled", nullable = false)
    private boolean sqlLogTruncationEnabled;

    /**
     * Sort key of the job's objects list (the job orders by Position, then Id), so objects with
     * equal positions fall back to insert order. The column is non-null and the constructor leaves
     * it unset, so callers must give every object a position before it is saved.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Required column, not set by the constructor. It is also the name getName falls back on when
     * no target name is set.
     */
    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SavepointVid", nullable = true)
    private String savepointVid;

    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    @Basic
    @Column(name = "ExchangeLogTruncationCredentialVid", nullable = true)
    private String exchangeLogTruncationCredentialVid;

    @Basic
    @Column(name = "SqlLogTruncationCredentialVid", nullable = true)
    private String sqlLogTruncationCredentialVid;

    @Basic
    @Column(name = "FileIndexingCredentialVid", nullable = true)
    private String fileIndexingCredentialVid;

    @Basic
    @Column(name = "TargetVid", nullable = true)
    private String targetVid;

    @Basic
    @Column(name = "TargetLuVid", nullable = true)
    private String targetLuVid;

    @Basic
    @Column(name = "TargetLuCurrentVid", nullable = true)
    private String targetLuCurrentVid;

    @Basic
    @Column(name = "TargetStorageVid", nullable = true)
    private String targetStorageVid;

    @Basic
    @Column(name = "TargetStorageCurrentVid", nullable = true)
    private String targetStorageCurrentVid;

    @Basic
    @Column(name = "TargetVmFolderVid", nullable = true)
    private String targetVmFolderVid;

    @Basic
    @Column(name = "TargetVmFolderCurrentVid", nullable = true)
    private String targetVmFolderCurrentVid;

    /**
     * When set, getName returns this instead of the source vid.
     */
    @Basic
    @Column(name = "TargetName", nullable = true)
    private String targetName;

    @Basic
    @Column(name = "TargetCurrentName", nullable = true)
    private String targetCurrentName;

    @Basic
    @Column(name = "TargetStoragePath", nullable = true)
    private String targetStoragePath;

    @Basic
    @Column(name = "TargetStorageCurrentPath", nullable = true)
    private String targetStorageCurrentPath;

    @Basic
    @Column(name = "TargetPoolVid", nullable = true)
    private String targetPoolVid;

    @Basic
    @Column(name = "TargetPoolCurrentVid", nullable = true)
    private String targetPoolCurrentVid;

    @Basic
    @Column(name = "TargetInstanceType", nullable = true)
    private String targetInstanceType;

    @Basic
    @Column(name = "LaunchIntoEc2Classic", nullable = true)
    private Boolean launchIntoEc2Classic;

    /**
     * Opaque state blob of up to 1000000 bytes, mapped as lazy binary data and kept out of
     * toString so that printing does not touch it.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "CustomState", nullable = true, length = 1000000)
    private byte[] customState;

    /**
     * Second blob with the same mapping and limits as customState, kept apart from it.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "VerificationCustomState", nullable = true, length = 1000000)
    private byte[] verificationCustomState;

    /**
     * Bit set edited through setFlag. The column is non-null, so the constructor starts it at 0.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    /**
     * Non-null column held as a wrapper type; the constructor sets FALSE so a new object can be
     * inserted without setting it.
     */
    @Basic
    @Column(name = "AppAwareEnabled", nullable = false)
    private Boolean appAwareEnabled;

    @Basic
    @Column(name = "ReipEnabled", nullable = true)
    private Boolean reipEnabled;

    @Basic
    @Column(name = "FileIndexingEnabled", nullable = true)
    private Boolean fileIndexingEnabled;

    @Basic
    @Column(name = "ReipCredentialVid", nullable = true)
    private String reipCredentialVid;

    @Basic
    @Column(name = "TargetVpcVid", nullable = true)
    private String targetVpcVid;

    @Basic
    @Column(name = "TargetKeyPairVid", nullable = true)
    private String targetKeyPairVid;

    @Basic
    @Column(name = "TargetInstanceAccessType", nullable = true)
    private String targetInstanceAccessType;

    @Basic
    @Column(name = "IsolatedNetworkIdentifier", nullable = true)
    private String isolatedNetworkIdentifier;

    /**
     * Stored as epoch milliseconds through the custom Hibernate type, like the job's time columns.
     */
    @Column(name = "RemoveBoDatetime", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime removeBoDatetime;

    @Basic
    @Column(name = "EncryptionPasswordId", nullable = true)
    private Long encryptionPasswordId;

    @Basic
    @Column(name = "RealtimeSessionId", nullable = true)
    private String realtimeSessionId;

    @Basic
    @Column(name = "Rpo", nullable = true)
    private Integer rpo;

    @Basic
    @Column(name = "JournalSize", nullable = true)
    private Long journalSize;

    /**
     * Nullable in the table, but the getter maps null to false.
     */
    @Basic
    @Column(name = "DataConsistencyCheckEnabled", nullable = true)
    private Boolean dataConsistencyCheckEnabled;

    @Basic
    @Column(name = "ExcludedItems", nullable = true)
    private String excludedItems;

    @Basic
    @Column(name = "TargetVappVid", nullable = true)
    private String targetVappVid;

    @Basic
    @Column(name = "NumberOfCpus", nullable = true)
    private Integer numberOfCpus;

    @Basic
    @Column(name = "NumberOfCores", nullable = true)
    private Integer numberOfCores;

    @Basic
    @Column(name = "MemorySize", nullable = true)
    private Long memorySize;

    @Basic
    @Column(name = "LastBackupReplicationSavepointVid", nullable = true)
    private String lastBackupReplicationSavepointVid;


    /**
     * Seeds only the two non-null columns whose wrapper types would otherwise be null; position
     * and sourceVid still have to be set by the caller before insert.
     */
    public JobObject() {
        this.flags = 0L;
        this.appAwareEnabled = Boolean.FALSE;
    }

    @Override
    public Long getId() {
        return id;
    }

    public JobObject setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The target name is what the user sees for the object; the source name lives in inventory.
     */
    @Override
    public String getName() {
        // Example: targetName "web-01-copy" gives "web-01-copy"; a null targetName gives the
        // sourceVid instead, so the result is null only when both are null.
        return targetName != null ? targetName : sourceVid;
    }

    @Override
    public Job getJob() {
        return job;
    }

    /**
     * Sets the in-memory link only; JobId is written by the job's objects list.
     */
    public JobObject setJob(Job job) {
        this.job = job;
        return this;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentContainer;
    }

    /**
     * The container must be a JobContainer (or null).
     */
    @Override
    public JobObject setParentContainer(SourceContainer parentContainer) {
        // Any other SourceContainer implementation throws ClassCastException here; null passes the
        // cast and clears the link.
        this.parentContainer = (JobContainer) parentContainer;
        return this;
    }

    @Override
    public List<JobObjectComponentMapping> getComponentMappings() {
        return componentMappings;
    }

    /**
     * Stores the list itself; every element must be a JobObjectComponentMapping. A loaded object
     * must keep its managed list, see updateComponentMappings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JobObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // The cast is unchecked, so a list of another ComponentMapping type is accepted and fails
        // only when an element is later read as a JobObjectComponentMapping.
        this.componentMappings = (List<JobObjectComponentMapping>) componentMappings;
        return this;
    }

    /**
     * Replaces the content of the managed list, so orphan removal deletes the dropped mappings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public JobObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // Passing the managed list back must be a no-op: clearing it first would also empty the
        // argument and lose every mapping.
        if (this.componentMappings == componentMappings) {
            return this;
        }
        // The list can be null after setComponentMappings(null); a fresh list is then used.
        if (this.componentMappings == null) {
            this.componentMappings = new ArrayList<>();
        }
        // Clearing and refilling keeps the collection instance Hibernate tracks. Example: managed
        // [A, B, C], argument [B, D] gives [B, D]; at flush A and C are deleted as orphans and D
        // is inserted.
        this.componentMappings.clear();
        if (componentMappings != null) {
            // A null argument leaves the list empty, which removes every mapping at flush. The
            // cast is unchecked, as in setComponentMappings.
            this.componentMappings.addAll((Collection<? extends JobObjectComponentMapping>) componentMappings);
        }
        return this;
    }

    @Override
    public List<ChildJobObject> getChildren() {
        return children;
    }

    public JobObject setChildren(List<ChildJobObject> children) {
        this.children = children;
        return this;
    }

    /**
     * Links the child to this object; the caller also adds it to the job's childObjects so that
     * it is saved.
     */
    public void addChild(SourceObject child) {
        // Throws ClassCastException for any SourceObject that is not a ChildJobObject.
        ChildJobObject childJobObject = (ChildJobObject) child;
        childJobObject.setParentJobObject(this);
        // The child copies this object's job as it is now, so a parent not yet linked to its job
        // (for example before Job.addSourceObject) hands the child a null job.
        childJobObject.setParentJob(job);
        // Covers a list cleared to null through setChildren.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(childJobObject);
    }

    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        return jobObjectRuntimeInfo;
    }

    public JobObject setJobObjectRuntimeInfo(JobObjectRuntimeInfo jobObjectRuntimeInfo) {
        this.jobObjectRuntimeInfo = jobObjectRuntimeInfo;
        return this;
    }

    @Override
    public RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
        return selectedRealtimeRecoveryPoint;
    }

    @Override
    public JobObject setSelectedRealtimeRecoveryPoint(RealtimeRecoveryPoint selectedRealtimeRecoveryPoint) {
        this.selectedRealtimeRecoveryPoint = selectedRealtimeRecoveryPoint;
        return this;
    }

    @Override
    public boolean getExchangeLogTruncationEnabled() {
        return exchangeLogTruncationEnabled;
    }

    @Override
    public JobObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        this.exchangeLogTruncationEnabled = exchangeLogTruncationEnabled;
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        return sqlLogTruncationEnabled;
    }

    @Override
    public JobObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        this.sqlLogTruncationEnabled = sqlLogTruncationEnabled;
        return this;
    }

    /**
     * Sets or clears the flag bits; a null flag set counts as no flags.
     */
    @Override
    public void setFlag(long flag, boolean value) {
        // A null flag set counts as 0, so the first setFlag on it works.
        long current = flags == null ? 0L : flags;
        // The mask may hold several bits. Example: flags 5 (binary 101) with flag 2 and true gives
        // 7; flags 5 with flag 4 and false gives 1. Bits outside the mask are never changed.
        flags = value ? (current | flag) : (current & ~flag);
    }

    /**
     * Appends a mapping whose current values start equal to the requested ones.
     */
    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type,
                                       String targetVid, String target, String sourceIdentifier) {
        // The new mapping is not saved on its own; cascade inserts it with this object at the next
        // flush.
        JobObjectComponentMapping mapping = new JobObjectComponentMapping();
        mapping.setSourceVid(sourceVid)
                .setType(type)
                .setTypeCurrent(type)
                .setTargetVid(targetVid)
                .setTargetCurrentVid(targetVid)
                .setTarget(target)
                .setTargetCurrent(target)
                .setSourceIdentifier(sourceIdentifier);
        componentMappings.add(mapping);
    }

    /**
     * Clones an existing (NIC) mapping for a new source vid; current values start equal to the
     * copied ones.
     */
    @Override
    public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {
        // Besides type, target and source identifier, it copies security groups, availability zone
        // and primary IP, each into both the requested and the current value.
        JobObjectComponentMapping mapping = new JobObjectComponentMapping();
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
        // The target network is copied only as a requested value; no current counterpart is set
        // here.
        mapping.setTargetNetworkVid(existingCm.getTargetNetworkVid());
        // Appended to the managed list, so it is saved with this object like the mappings made by
        // addNewComponentMapping.
        componentMappings.add(mapping);
    }


    @Override
    public Integer getPosition() {
        return position;
    }

    /**
     * Changes the order only among the job's objects after the next save and reload, since the
     * job's list order comes from the Position column.
     */
    @Override
    public JobObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    /**
     * The column is non-null, so null here makes the insert or update fail at flush.
     */
    @Override
    public JobObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getSavepointVid() {
        return savepointVid;
    }

    @Override
    public JobObject setSavepointVid(String savepointVid) {
        this.savepointVid = savepointVid;
        return this;
    }

    @Override
    public String getCredentialVid() {
        return credentialVid;
    }

    @Override
    public JobObject setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid() {
        return exchangeLogTruncationCredentialVid;
    }

    @Override
    public JobObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        this.exchangeLogTruncationCredentialVid = exchangeLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid() {
        return sqlLogTruncationCredentialVid;
    }

    @Override
    public JobObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
        this.sqlLogTruncationCredentialVid = sqlLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid() {
        return fileIndexingCredentialVid;
    }

    @Override
    public JobObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
        this.fileIndexingCredentialVid = fileIndexingCredentialVid;
        return this;
    }

    @Override
    public String getTargetVid() {
        return targetVid;
    }

    @Override
    public JobObject setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return targetLuVid;
    }

    @Override
    public JobObject setTargetLuVid(String targetLuVid) {
        this.targetLuVid = targetLuVid;
        return this;
    }

    @Override
    public String getTargetLuCurrentVid() {
        return targetLuCurrentVid;
    }

    @Override
    public JobObject setTargetLuCurrentVid(String targetLuCurrentVid) {
        this.targetLuCurrentVid = targetLuCurrentVid;
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public JobObject setTargetStorageVid(String targetStorageVid) {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid() {
        return targetStorageCurrentVid;
    }

    @Override
    public JobObject setTargetStorageCurrentVid(String targetStorageCurrentVid) {
        this.targetStorageCurrentVid = targetStorageCurrentVid;
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return targetVmFolderVid;
    }

    @Override
    public JobObject setTargetVmFolderVid(String targetVmFolderVid) {
        this.targetVmFolderVid = targetVmFolderVid;
        return this;
    }

    @Override
    public String getTargetVmFolderCurrentVid() {
        return targetVmFolderCurrentVid;
    }

    @Override
    public JobObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid) {
        this.targetVmFolderCurrentVid = targetVmFolderCurrentVid;
        return this;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public JobObject setTargetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    @Override
    public String getTargetCurrentName() {
        return targetCurrentName;
    }

    @Override
    public JobObject setTargetCurrentName(String targetCurrentName) {
        this.targetCurrentName = targetCurrentName;
        return this;
    }

    @Override
    public String getTargetStoragePath() {
        return targetStoragePath;
    }

    @Override
    public JobObject setTargetStoragePath(String targetStoragePath) {
        this.targetStoragePath = targetStoragePath;
        return this;
    }

    @Override
    public String getTargetStorageCurrentPath() {
        return targetStorageCurrentPath;
    }

    @Override
    public JobObject setTargetStorageCurrentPath(String targetStorageCurrentPath) {
        this.targetStorageCurrentPath = targetStorageCurrentPath;
        return this;
    }

    @Override
    public String getTargetPoolVid() {
        return targetPoolVid;
    }

    @Override
    public JobObject setTargetPoolVid(String targetPoolVid) {
        this.targetPoolVid = targetPoolVid;
        return this;
    }

    @Override
    public String getTargetPoolCurrentVid() {
        return targetPoolCurrentVid;
    }

    @Override
    public JobObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
        this.targetPoolCurrentVid = targetPoolCurrentVid;
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public JobObject setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    @Override
    public JobObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes this object's state.
     */
    @Override
    public byte[] getCustomState() {
        return customState;
    }

    @Override
    public JobObject setCustomState(byte[] customState) {
        // Keeps the caller's array by reference; later changes to that array change this object's
        // state too.
        this.customState = customState;
        return this;
    }

    @Override
    public byte[] getVerificationCustomState() {
        return verificationCustomState;
    }

    @Override
    public JobObject setVerificationCustomState(byte[] verificationCustomState) {
        this.verificationCustomState = verificationCustomState;
        return this;
    }

    @Override
    public Long getFlags() {
        // Can be null after setFlags(null); setFlag reads null as 0.
        return flags;
    }

    @Override
    public JobObject setFlags(Long flags) {
        // Replaces every bit at once, unlike setFlag. The column is non-null, so null fails at
        // flush unless setFlag runs first.
        this.flags = flags;
        return this;
    }

    @Override
    public Boolean getAppAwareEnabled() {
        return appAwareEnabled;
    }

    /**
     * The column is non-null, so null fails at flush even though the constructor started it at
     * FALSE.
     */
    @Override
    public JobObject setAppAwareEnabled(Boolean appAwareEnabled) {
        this.appAwareEnabled = appAwareEnabled;
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return reipEnabled;
    }

    @Override
    public JobObject setReipEnabled(Boolean reipEnabled) {
        this.reipEnabled = reipEnabled;
        return this;
    }

    @Override
    public Boolean getFileIndexingEnabled() {
        return fileIndexingEnabled;
    }

    @Override
    public JobObject setFileIndexingEnabled(Boolean fileIndexingEnabled) {
        this.fileIndexingEnabled = fileIndexingEnabled;
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return reipCredentialVid;
    }

    @Override
    public JobObject setReipCredentialVid(String reipCredentialVid) {
        this.reipCredentialVid = reipCredentialVid;
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return targetVpcVid;
    }

    @Override
    public JobObject setTargetVpcVid(String targetVpcVid) {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return targetKeyPairVid;
    }

    @Override
    public JobObject setTargetKeyPairVid(String targetKeyPairVid) {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return targetInstanceAccessType;
    }

    @Override
    public JobObject setTargetInstanceAccessType(String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return isolatedNetworkIdentifier;
    }

    @Override
    public JobObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime() {
        return removeBoDatetime;
    }

    @Override
    public JobObject setRemoveBoDatetime(DateTime removeBoDatetime) {
        this.removeBoDatetime = removeBoDatetime;
        return this;
    }

    @Override
    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public JobObject setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    @Override
    public String getRealtimeSessionId() {
        return realtimeSessionId;
    }

    @Override
    public JobObject setRealtimeSessionId(String realtimeSessionId) {
        this.realtimeSessionId = realtimeSessionId;
        return this;
    }

    @Override
    public Integer getRpo() {
        return rpo;
    }

    @Override
    public JobObject setRpo(Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    @Override
    public Long getJournalSize() {
        return journalSize;
    }

    @Override
    public JobObject setJournalSize(Long journalSize) {
        this.journalSize = journalSize;
        return this;
    }

    @Override
    public Boolean getDataConsistencyCheckEnabled() {
        // Never null, so callers can unbox it.
        return Boolean.TRUE.equals(dataConsistencyCheckEnabled);
    }

    @Override
    public JobObject setDataConsistencyCheckEnabled(Boolean dataConsistencyCheckEnabled) {
        // Null is stored as given and reads back as false through the getter.
        this.dataConsistencyCheckEnabled = dataConsistencyCheckEnabled;
        return this;
    }

    @Override
    public String getExcludedItems() {
        return excludedItems;
    }

    @Override
    public JobObject setExcludedItems(String excludedItems) {
        this.excludedItems = excludedItems;
        return this;
    }

    public String getTargetVappVid() {
        return targetVappVid;
    }

    public JobObject setTargetVappVid(String targetVappVid) {
        this.targetVappVid = targetVappVid;
        return this;
    }

    public Integer getNumberOfCpus() {
        return numberOfCpus;
    }

    public JobObject setNumberOfCpus(Integer numberOfCpus) {
        this.numberOfCpus = numberOfCpus;
        return this;
    }

    public Integer getNumberOfCores() {
        return numberOfCores;
    }

    public JobObject setNumberOfCores(Integer numberOfCores) {
        this.numberOfCores = numberOfCores;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public JobObject setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public String getLastBackupReplicationSavepointVid() {
        return lastBackupReplicationSavepointVid;
    }

    public JobObject setLastBackupReplicationSavepointVid(String lastBackupReplicationSavepointVid) {
        this.lastBackupReplicationSavepointVid = lastBackupReplicationSavepointVid;
        return this;
    }


    /**
     * Leaves out the associations and blobs, so printing never loads lazy data.
     */
    @Override
    public String toString() {
        // Prints the flags as a decimal number, for example 5 for bits 1 and 4.
        return "JobObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + targetVid + '\'' +
                ", targetName='" + targetName + '\'' +
                ", targetStorageVid='" + targetStorageVid + '\'' +
                ", savepointVid='" + savepointVid + '\'' +
                ", flags=" + flags +
                '}';
    }
}
