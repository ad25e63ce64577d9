/*
 * Persists one child row through JPA field access, with a fluent setter for each column that
 * returns this so setters can be chained. The two parent links are read-only from this side, so
 * changing them in memory alone never moves the row. The component mapping list is owned outright:
 * rows are cascaded and orphan-removed with it, and updateComponentMappings refills it in place.
 * Runtime info is read through the parent object, and the name falls back from the target name to
 * the source vid. Flag bits are combined by setFlag on top of the Flags column.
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
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A child of a job object (for example a VM inside a protected vApp), stored in ChildJobObjects.
 * It belongs to the job (ParentJobId, written by the job's childObjects list) and to its parent
 * job object (ParentJobObjectId, written by the parent's children list). Its targets follow the
 * parent's, with the same desired/"Current" pairs as any SourceObject.
 */
@Entity
@Table(name = "ChildJobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ChildJobObject implements SourceObject {

    /**
     * Must equal the name of the parentJob field below; if that field is renamed, any lookup made
     * by this constant stops finding it.
     */
    public static final String PARENT_JOB_FIELD = "parentJob";

    /**
     * Assigned by the database identity column, so it stays null until the row has been inserted
     * and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With insertable and updatable both false, Hibernate never writes ParentJobId from this
     * field. Setting it here only changes the in-memory reference; the stored column changes only
     * through the job's collection. It is lazy, so the first read outside an open session can
     * fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentJobId", insertable = false, updatable = false)
    private Job parentJob;

    /**
     * Read-only for the same reason as parentJob. getJobObjectRuntimeInfo goes through it, so that
     * call may trigger the lazy load.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentJobObjectId", insertable = false, updatable = false)
    private JobObject parentJobObject;

    /**
     * Each mapping row carries this child's id in the non-null ChildJobObjectId column. Any
     * mapping removed from this list is deleted on flush because of orphanRemoval. Rows load
     * sorted by ascending Id, and identity ids grow with inserts, so the reloaded order matches
     * the order in which mappings were added.
     */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "ChildJobObjectId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<ChildJobObjectComponentMapping> componentMappings = new ArrayList<>();

    /**
     * Optional; a null here leaves SelectedRealtimeRecoveryPointId null in the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SelectedRealtimeRecoveryPointId", nullable = true)
    private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

    /**
     * A primitive that maps to a NOT NULL column, so a new instance stores false until it is set.
     */
    @Basic
    @Column(name = "ExchangeLogTruncationEnabled", nullable = false)
    private boolean exchangeLogTruncationEnabled;

    @Basic
    @Column(name = "SqlLogTruncationEnabled", nullable = false)
    private boolean sqlLogTruncationEnabled;

    /**
     * The column is NOT NULL but the constructor leaves this null, so the caller must set it
     * before the row is inserted.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Also NOT NULL with no default from the constructor. getName falls back to this value when no
     * target name is set.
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

    /**
     * Unlike the LU, storage, folder, name, path and pool settings, the target vid has no Current
     * counterpart in this entity.
     */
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
     * Hibernate honours a lazy basic fetch only when bytecode enhancement is on; without it these
     * bytes load with the rest of the row. The length is the size given to schema generation.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "CustomState", nullable = true, length = 1000000)
    private byte[] customState;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Type(type = "binary")
    @Column(name = "VerificationCustomState", nullable = true, length = 1000000)
    private byte[] verificationCustomState;

    /**
     * A bit mask that setFlag updates. The constructor starts it at 0 to satisfy the NOT NULL
     * column, but setFlags accepts any value, including null.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    /**
     * The constructor sets this to FALSE so a new row satisfies the NOT NULL column.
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
     * Stored as a millisecond count through the custom Hibernate type named here, not as a
     * database date type.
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
     * Nullable in the row; the getter reads a null as false.
     */
    @Basic
    @Column(name = "DataConsistencyCheckEnabled", nullable = true)
    private Boolean dataConsistencyCheckEnabled;

    @Basic
    @Column(name = "ExcludedItems", nullable = true)
    private String excludedItems;


    /**
     * Only the two boxed NOT NULL columns get values here. Position and source vid still have to
     * be set before the entity is persisted.
     */
    public ChildJobObject() {
        this.flags = 0L;
        this.appAwareEnabled = Boolean.FALSE;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Normally left to the identity column; an id set by hand on a new instance makes it look
     * already stored to Hibernate.
     */
    public ChildJobObject setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        // Only null falls back, so an empty target name is returned as it is. For example, with
        // targetName null the result is the source vid; once any target name is set, that name
        // wins.
        return targetName != null ? targetName : sourceVid;
    }

    /**
     * The job of the parent object.
     */
    @Override
    public Job getJob() {
        // Reads this entity's own parentJob link and not parentJobObject's job, so it always
        // returns the same value as getParentJob.
        return parentJob;
    }

    public Job getParentJob() {
        return parentJob;
    }

    public ChildJobObject setParentJob(Job parentJob) {
        this.parentJob = parentJob;
        return this;
    }

    public JobObject getParentJobObject() {
        return parentJobObject;
    }

    public ChildJobObject setParentJobObject(JobObject parentJobObject) {
        this.parentJobObject = parentJobObject;
        return this;
    }

    /**
     * A child is never found through a container: it has its parent object instead.
     */
    @Override
    public SourceContainer getParentContainer() {
        return null;
    }

    @Override
    public ChildJobObject setParentContainer(SourceContainer parentContainer) {
        // The argument is dropped, so getParentContainer stays null whatever a caller passes;
        // returning this keeps fluent chains working.
        return this;
    }

    /**
     * The runtime state is kept on the parent object.
     */
    @Override
    public JobObjectRuntimeInfo getJobObjectRuntimeInfo() {
        // Returns null while no parent object is attached; otherwise every read goes to the
        // parent's runtime info, and this class keeps none of its own.
        return parentJobObject == null ? null : parentJobObject.getJobObjectRuntimeInfo();
    }

    @Override
    public List<? extends SourceObject> getChildren() {
        // The list is immutable, so a caller that tries to add a child gets an
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public List<ChildJobObjectComponentMapping> getComponentMappings() {
        // Returns the live persistent list, not a copy, so additions and removals here are what
        // gets flushed, including orphan deletes.
        return componentMappings;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChildJobObject setComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // Erasure leaves the cast unchecked: elements of another ComponentMapping type fail only
        // when read as ChildJobObjectComponentMapping. The caller's list becomes this entity's
        // list, so later changes to it show up here.
        this.componentMappings = (List<ChildJobObjectComponentMapping>) componentMappings;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ChildJobObject updateComponentMappings(List<? extends ComponentMapping> componentMappings) {
        // Without this identity check, clearing first would empty the very list that is about to
        // be copied, and every mapping would be lost.
        if (this.componentMappings == componentMappings) {
            return this;
        }
        // The list can be null after setComponentMappings(null); a fresh list gives clear and
        // addAll something to work on.
        if (this.componentMappings == null) {
            this.componentMappings = new ArrayList<>();
        }
        // Clearing and refilling keeps the same collection instance that Hibernate tracks. Old
        // mappings that are not in the new list become orphans and are deleted on flush.
        this.componentMappings.clear();
        // A null argument simply leaves the list empty, which removes every mapping on flush.
        if (componentMappings != null) {
            this.componentMappings.addAll((Collection<? extends ChildJobObjectComponentMapping>) componentMappings);
        }
        return this;
    }

    @Override
    public RealtimeRecoveryPoint getSelectedRealtimeRecoveryPoint() {
        return selectedRealtimeRecoveryPoint;
    }

    @Override
    public ChildJobObject setSelectedRealtimeRecoveryPoint(RealtimeRecoveryPoint selectedRealtimeRecoveryPoint) {
        this.selectedRealtimeRecoveryPoint = selectedRealtimeRecoveryPoint;
        return this;
    }

    @Override
    public boolean getExchangeLogTruncationEnabled() {
        return exchangeLogTruncationEnabled;
    }

    @Override
    public ChildJobObject setExchangeLogTruncationEnabled(boolean exchangeLogTruncationEnabled) {
        this.exchangeLogTruncationEnabled = exchangeLogTruncationEnabled;
        return this;
    }

    @Override
    public boolean getSqlLogTruncationEnabled() {
        return sqlLogTruncationEnabled;
    }

    @Override
    public ChildJobObject setSqlLogTruncationEnabled(boolean sqlLogTruncationEnabled) {
        this.sqlLogTruncationEnabled = sqlLogTruncationEnabled;
        return this;
    }

    @Override
    public void setFlag(long flag, boolean value) {
        // A null mask counts as 0, so the first setFlag on it works without a null check.
        long current = flags == null ? 0L : flags;
        // Every bit set in flag is turned on or off together. For example, current 0b0101 with
        // flag 0b0010 and true gives 0b0111; current 0b0101 with flag 0b0100 and false gives
        // 0b0001.
        flags = value ? (current | flag) : (current & ~flag);
    }

    @Override
    public void addNewComponentMapping(String sourceVid, ComponentMapping.MAPPING_TYPE type,
                                       String targetVid, String target, String sourceIdentifier) {
        // The type, target vid and target pairs start out equal, so these pairs add no pending
        // edit for hasEditChanges. The id stays null until the cascade inserts the row.
        ChildJobObjectComponentMapping mapping = new ChildJobObjectComponentMapping();
        mapping.setSourceVid(sourceVid)
                .setType(type)
                .setTypeCurrent(type)
                .setTargetVid(targetVid)
                .setTargetCurrentVid(targetVid)
                .setTarget(target)
                .setTargetCurrent(target)
                .setSourceIdentifier(sourceIdentifier);
        // The mapping joins the live list; the cascade on componentMappings persists it when the
        // child is flushed.
        componentMappings.add(mapping);
    }

    @Override
    public void addNewNicComponentMappingFromExistingComponent(String newSourceVid, ComponentMapping existingCm) {
        // Only the desired values of the existing mapping are read, and each is copied into both
        // the desired and the Current field of the new one. Pending edits on the existing mapping
        // therefore arrive here as already applied, and its Current values are never used. The
        // disk controller type is not copied.
        ChildJobObjectComponentMapping mapping = new ChildJobObjectComponentMapping();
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
        // The target network has no Current counterpart on ComponentMapping, so a single value is
        // copied.
        mapping.setTargetNetworkVid(existingCm.getTargetNetworkVid());
        // The existing mapping is left in place; the new one is added beside it in the live list
        // and persisted by the cascade.
        componentMappings.add(mapping);
    }


    @Override
    public Integer getPosition() {
        return position;
    }

    @Override
    public ChildJobObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    @Override
    public ChildJobObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    @Override
    public String getSavepointVid() {
        return savepointVid;
    }

    @Override
    public ChildJobObject setSavepointVid(String savepointVid) {
        this.savepointVid = savepointVid;
        return this;
    }

    @Override
    public String getCredentialVid() {
        return credentialVid;
    }

    @Override
    public ChildJobObject setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    @Override
    public String getExchangeLogTruncationCredentialVid() {
        return exchangeLogTruncationCredentialVid;
    }

    @Override
    public ChildJobObject setExchangeLogTruncationCredentialVid(String exchangeLogTruncationCredentialVid) {
        this.exchangeLogTruncationCredentialVid = exchangeLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getSqlLogTruncationCredentialVid() {
        return sqlLogTruncationCredentialVid;
    }

    @Override
    public ChildJobObject setSqlLogTruncationCredentialVid(String sqlLogTruncationCredentialVid) {
        this.sqlLogTruncationCredentialVid = sqlLogTruncationCredentialVid;
        return this;
    }

    @Override
    public String getFileIndexingCredentialVid() {
        return fileIndexingCredentialVid;
    }

    @Override
    public ChildJobObject setFileIndexingCredentialVid(String fileIndexingCredentialVid) {
        this.fileIndexingCredentialVid = fileIndexingCredentialVid;
        return this;
    }

    @Override
    public String getTargetVid() {
        return targetVid;
    }

    @Override
    public ChildJobObject setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return this;
    }

    @Override
    public String getTargetLuVid() {
        return targetLuVid;
    }

    @Override
    public ChildJobObject setTargetLuVid(String targetLuVid) {
        this.targetLuVid = targetLuVid;
        return this;
    }

    @Override
    public String getTargetLuCurrentVid() {
        return targetLuCurrentVid;
    }

    @Override
    public ChildJobObject setTargetLuCurrentVid(String targetLuCurrentVid) {
        this.targetLuCurrentVid = targetLuCurrentVid;
        return this;
    }

    @Override
    public String getTargetStorageVid() {
        return targetStorageVid;
    }

    @Override
    public ChildJobObject setTargetStorageVid(String targetStorageVid) {
        this.targetStorageVid = targetStorageVid;
        return this;
    }

    @Override
    public String getTargetStorageCurrentVid() {
        return targetStorageCurrentVid;
    }

    @Override
    public ChildJobObject setTargetStorageCurrentVid(String targetStorageCurrentVid) {
        this.targetStorageCurrentVid = targetStorageCurrentVid;
        return this;
    }

    @Override
    public String getTargetVmFolderVid() {
        return targetVmFolderVid;
    }

    @Override
    public ChildJobObject setTargetVmFolderVid(String targetVmFolderVid) {
        this.targetVmFolderVid = targetVmFolderVid;
        return this;
    }

    @Override
    public String getTargetVmFolderCurrentVid() {
        return targetVmFolderCurrentVid;
    }

    @Override
    public ChildJobObject setTargetVmFolderCurrentVid(String targetVmFolderCurrentVid) {
        this.targetVmFolderCurrentVid = targetVmFolderCurrentVid;
        return this;
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public ChildJobObject setTargetName(String targetName) {
        this.targetName = targetName;
        return this;
    }

    @Override
    public String getTargetCurrentName() {
        return targetCurrentName;
    }

    @Override
    public ChildJobObject setTargetCurrentName(String targetCurrentName) {
        this.targetCurrentName = targetCurrentName;
        return this;
    }

    @Override
    public String getTargetStoragePath() {
        return targetStoragePath;
    }

    @Override
    public ChildJobObject setTargetStoragePath(String targetStoragePath) {
        this.targetStoragePath = targetStoragePath;
        return this;
    }

    @Override
    public String getTargetStorageCurrentPath() {
        return targetStorageCurrentPath;
    }

    @Override
    public ChildJobObject setTargetStorageCurrentPath(String targetStorageCurrentPath) {
        this.targetStorageCurrentPath = targetStorageCurrentPath;
        return this;
    }

    @Override
    public String getTargetPoolVid() {
        return targetPoolVid;
    }

    @Override
    public ChildJobObject setTargetPoolVid(String targetPoolVid) {
        this.targetPoolVid = targetPoolVid;
        return this;
    }

    @Override
    public String getTargetPoolCurrentVid() {
        return targetPoolCurrentVid;
    }

    @Override
    public ChildJobObject setTargetPoolCurrentVid(String targetPoolCurrentVid) {
        this.targetPoolCurrentVid = targetPoolCurrentVid;
        return this;
    }

    @Override
    public String getTargetInstanceType() {
        return targetInstanceType;
    }

    @Override
    public ChildJobObject setTargetInstanceType(String targetInstanceType) {
        this.targetInstanceType = targetInstanceType;
        return this;
    }

    @Override
    public Boolean getLaunchIntoEc2Classic() {
        return launchIntoEc2Classic;
    }

    @Override
    public ChildJobObject setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
        this.launchIntoEc2Classic = launchIntoEc2Classic;
        return this;
    }

    @Override
    public byte[] getCustomState() {
        return customState;
    }

    @Override
    public ChildJobObject setCustomState(byte[] customState) {
        this.customState = customState;
        return this;
    }

    @Override
    public byte[] getVerificationCustomState() {
        return verificationCustomState;
    }

    @Override
    public ChildJobObject setVerificationCustomState(byte[] verificationCustomState) {
        this.verificationCustomState = verificationCustomState;
        return this;
    }

    @Override
    public Long getFlags() {
        return flags;
    }

    @Override
    public ChildJobObject setFlags(Long flags) {
        this.flags = flags;
        return this;
    }

    @Override
    public Boolean getAppAwareEnabled() {
        return appAwareEnabled;
    }

    @Override
    public ChildJobObject setAppAwareEnabled(Boolean appAwareEnabled) {
        this.appAwareEnabled = appAwareEnabled;
        return this;
    }

    @Override
    public Boolean getReipEnabled() {
        return reipEnabled;
    }

    @Override
    public ChildJobObject setReipEnabled(Boolean reipEnabled) {
        this.reipEnabled = reipEnabled;
        return this;
    }

    @Override
    public Boolean getFileIndexingEnabled() {
        return fileIndexingEnabled;
    }

    @Override
    public ChildJobObject setFileIndexingEnabled(Boolean fileIndexingEnabled) {
        this.fileIndexingEnabled = fileIndexingEnabled;
        return this;
    }

    @Override
    public String getReipCredentialVid() {
        return reipCredentialVid;
    }

    @Override
    public ChildJobObject setReipCredentialVid(String reipCredentialVid) {
        this.reipCredentialVid = reipCredentialVid;
        return this;
    }

    @Override
    public String getTargetVpcVid() {
        return targetVpcVid;
    }

    @Override
    public ChildJobObject setTargetVpcVid(String targetVpcVid) {
        this.targetVpcVid = targetVpcVid;
        return this;
    }

    @Override
    public String getTargetKeyPairVid() {
        return targetKeyPairVid;
    }

    @Override
    public ChildJobObject setTargetKeyPairVid(String targetKeyPairVid) {
        this.targetKeyPairVid = targetKeyPairVid;
        return this;
    }

    @Override
    public String getTargetInstanceAccessType() {
        return targetInstanceAccessType;
    }

    @Override
    public ChildJobObject setTargetInstanceAccessType(String targetInstanceAccessType) {
        this.targetInstanceAccessType = targetInstanceAccessType;
        return this;
    }

    @Override
    public String getIsolatedNetworkIdentifier() {
        return isolatedNetworkIdentifier;
    }

    @Override
    public ChildJobObject setIsolatedNetworkIdentifier(String isolatedNetworkIdentifier) {
        this.isolatedNetworkIdentifier = isolatedNetworkIdentifier;
        return this;
    }

    @Override
    public DateTime getRemoveBoDatetime() {
        return removeBoDatetime;
    }

    @Override
    public ChildJobObject setRemoveBoDatetime(DateTime removeBoDatetime) {
        this.removeBoDatetime = removeBoDatetime;
        return this;
    }

    @Override
    public Long getEncryptionPasswordId() {
        return encryptionPasswordId;
    }

    public ChildJobObject setEncryptionPasswordId(Long encryptionPasswordId) {
        this.encryptionPasswordId = encryptionPasswordId;
        return this;
    }

    @Override
    public String getRealtimeSessionId() {
        return realtimeSessionId;
    }

    @Override
    public ChildJobObject setRealtimeSessionId(String realtimeSessionId) {
        this.realtimeSessionId = realtimeSessionId;
        return this;
    }

    @Override
    public Integer getRpo() {
        return rpo;
    }

    @Override
    public ChildJobObject setRpo(Integer rpo) {
        this.rpo = rpo;
        return this;
    }

    @Override
    public Long getJournalSize() {
        return journalSize;
    }

    @Override
    public ChildJobObject setJournalSize(Long journalSize) {
        this.journalSize = journalSize;
        return this;
    }

    /**
     * The setter still stores null as given, so the column can hold null while this getter reports
     * false.
     */
    @Override
    public Boolean getDataConsistencyCheckEnabled() {
        // Never null, so callers can unbox it.
        return Boolean.TRUE.equals(dataConsistencyCheckEnabled);
    }

    @Override
    public ChildJobObject setDataConsistencyCheckEnabled(Boolean dataConsistencyCheckEnabled) {
        this.dataConsistencyCheckEnabled = dataConsistencyCheckEnabled;
        return this;
    }

    @Override
    public String getExcludedItems() {
        return excludedItems;
    }

    @Override
    public ChildJobObject setExcludedItems(String excludedItems) {
        this.excludedItems = excludedItems;
        return this;
    }


    @Override
    public String toString() {
        // Only simple columns are printed. No lazy association or byte array is read, so printing
        // does not trigger loading.
        return "ChildJobObject{" +
                "id=" + id +
                ", position=" + position +
                ", sourceVid='" + sourceVid + '\'' +
                ", targetVid='" + targetVid + '\'' +
                ", targetName='" + targetName + '\'' +
                '}';
    }
}
