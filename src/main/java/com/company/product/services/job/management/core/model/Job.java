package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobStatistics.model.JobStatistics;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A job: what to protect (its objects, containers or policy), where to (the objects' targets),
 * how (its options) and when (its schedules). Stored in Jobs; the job owns its options,
 * statistics, policy, objects, containers, child objects, schedules and site recovery actions,
 * so saving or deleting the job does the same to them. Enums are stored by ordinal, so new
 * constants go at the end.
 */
@Entity
@Table(name = "Jobs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Job implements IdentifiableUuid, Hierarchical, HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

    // Property names for query code; each must match a field below.
    public static final String ID_FIELD = "id";
    public static final String UUID_FIELD = "uuid";
    public static final String NAME_FIELD = "name";
    public static final String TYPE_FIELD = "type";
    public static final String HV_TYPE_FIELD = "hvType";
    public static final String GROUP_FIELD = "group";
    public static final String ENABLED_FIELD = "enabled";

    /**
     * Stored by ordinal in Type.
     */
    public enum TYPE {
        BACKUP,
        REPLICATION,
        RECOVERY_VMS,
        FLASH_BOOT,
        FILE_LEVEL,
        REPLICA_FAILOVER,
        REPLICA_FAILBACK,
        SITE_RECOVERY,
        BACKUP_COPY,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        RECOVERY_VMS_FROM_TAPE,
        RECOVERY_BACKUPS_FROM_TAPE,
        RECOVERY_ORACLE_DATABASE
    }

    /**
     * State of the job as a whole, kept in Status: IDLE until its first run, RUNNING while an
     * execution is in progress, then the outcome of the last execution.
     */
    public enum STATUS {
        IDLE,
        RUNNING,
        STOPPED,
        FAILED,
        SUCCEEDED
    }

    /**
     * Why a job was disabled (stored in DisableReason). NONE when nothing disabled it.
     */
    public enum DISABLE_REASON {
        NONE,
        USER,
        AUTO,
        TENANT_ENABLE,
        TENANT_DISABLE
    }

    /**
     * Where a backup or backup copy job writes: repository disks or tape.
     */
    public enum TARGET_STORAGE_TYPE {
        DISK,
        TAPE
    }

    /**
     * Which side of a job a search looks at.
     */
    public enum FILTER_TYPE {
        ALL,
        SOURCES,
        TARGETS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "UUID", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true, length = 4096)
    private String description;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "TargetStorageType", nullable = true)
    private TARGET_STORAGE_TYPE targetStorageType;

    @Basic
    @Column(name = "Status", nullable = true)
    private STATUS status;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled = Boolean.TRUE;

    @Column(name = "EnabledSince", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime enabledSince;

    @Basic
    @Column(name = "DisableReason", nullable = true)
    private DISABLE_REASON disableReason;

    /**
     * Set by the licence compliance check; a job is not licensed until the check says so.
     */
    @Basic
    @Column(name = "Licensed", nullable = false)
    private Boolean licensed = Boolean.FALSE;

    /**
     * Replication jobs only: the job reads its source data from backups (replication from backup).
     */
    @Basic
    @Column(name = "FromBackup", nullable = true)
    private Boolean fromBackup;

    @Basic
    @Column(name = "HasAzurePageBlobRepository", nullable = true)
    private Boolean hasAzurePageBlobRepository;

    /**
     * True when savepoint retention follows the schedules (each schedule keeps its own count)
     * instead of the job-wide retention.
     */
    @Basic
    @Column(name = "ScheduleRetention", nullable = true)
    private Boolean scheduleRetention;

    @Column(name = "Viewed", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Column(name = "Added", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Loaded with the job: the run's actions read the options of the job their context holds, after its session.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobOptionsId", nullable = true)
    private JobOptions jobOptions;

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "StatisticsId", nullable = true)
    private JobStatistics statistics;

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId", nullable = true)
    private Group group;

    /**
     * The foreign key lives in JobObjects and is written from this side.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "Position ASC, Id ASC")
    private List<JobObject> objects = new ArrayList<>();

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "Position ASC, Id ASC")
    private List<JobContainer> containers = new ArrayList<>();

    /**
     * Children of the objects (VMs of a vApp...), kept on the job as well so that queries and
     * removal can reach them without walking the objects.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "ParentJobId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<ChildJobObject> childObjects = new ArrayList<>();

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "Position ASC, Id ASC")
    private List<JobScheduleProperties> jobSchedules = new ArrayList<>();

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobId", nullable = false)
    @OrderBy(clause = "Position ASC, Id ASC")
    private List<SiteRecoveryAction> actions = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    public Job setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Job setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Job setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Job setDescription(String description) {
        this.description = description;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Job setType(TYPE type) {
        this.type = type;
        return this;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public Job setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public TARGET_STORAGE_TYPE getTargetStorageType() {
        return targetStorageType;
    }

    public Job setTargetStorageType(TARGET_STORAGE_TYPE targetStorageType) {
        this.targetStorageType = targetStorageType;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public Job setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Job setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public DateTime getEnabledSince() {
        return enabledSince;
    }

    public Job setEnabledSince(DateTime enabledSince) {
        this.enabledSince = enabledSince;
        return this;
    }

    public DISABLE_REASON getDisableReason() {
        return disableReason;
    }

    public Job setDisableReason(DISABLE_REASON disableReason) {
        this.disableReason = disableReason;
        return this;
    }

    public Boolean getLicensed() {
        return licensed;
    }

    public Job setLicensed(Boolean licensed) {
        this.licensed = licensed;
        return this;
    }

    /**
     * A job takes part in scheduling and runs only when it is both enabled and licensed.
     */
    public boolean getEnabledForProcessing() {
        return Boolean.TRUE.equals(enabled) && Boolean.TRUE.equals(licensed);
    }

    public Boolean getFromBackup() {
        return fromBackup;
    }

    public Job setFromBackup(Boolean fromBackup) {
        this.fromBackup = fromBackup;
        return this;
    }

    public Boolean getHasAzurePageBlobRepository() {
        return hasAzurePageBlobRepository;
    }

    public Job setHasAzurePageBlobRepository(Boolean hasAzurePageBlobRepository) {
        this.hasAzurePageBlobRepository = hasAzurePageBlobRepository;
        return this;
    }

    /**
     * Never null: an unset value reads as false.
     */
    public Boolean getScheduleRetention() {
        return Boolean.TRUE.equals(scheduleRetention);
    }

    public Job setScheduleRetention(Boolean scheduleRetention) {
        this.scheduleRetention = scheduleRetention;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Job setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Job setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Job setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public JobOptions getJobOptions() {
        return jobOptions;
    }

    public Job setJobOptions(JobOptions jobOptions) {
        this.jobOptions = jobOptions;
        return this;
    }

    public JobStatistics getStatistics() {
        return statistics;
    }

    public Job setStatistics(JobStatistics statistics) {
        this.statistics = statistics;
        return this;
    }

    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public Job setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public Group getGroup() {
        return group;
    }

    public Job setGroup(Group group) {
        this.group = group;
        return this;
    }

    @Override
    public List<JobObject> getObjects() {
        return objects;
    }

    /**
     * Stores the list instance itself; use it only on new jobs, a loaded job must keep its
     * managed collection (orphan removal).
     */
    public Job setObjects(List<JobObject> objects) {
        this.objects = objects;
        return this;
    }

    @Override
    public void addSourceObject(SourceObject sourceObject) {
        JobObject jobObject = (JobObject) sourceObject;
        jobObject.setJob(this);
        objects.add(jobObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        return new JobObject();
    }

    @Override
    public List<JobContainer> getContainers() {
        return containers;
    }

    public Job setContainers(List<JobContainer> containers) {
        this.containers = containers;
        return this;
    }

    public List<ChildJobObject> getChildObjects() {
        return childObjects;
    }

    public Job setChildObjects(List<ChildJobObject> childObjects) {
        this.childObjects = childObjects;
        return this;
    }

    public List<JobScheduleProperties> getJobSchedules() {
        return jobSchedules;
    }

    public Job setJobSchedules(List<JobScheduleProperties> jobSchedules) {
        this.jobSchedules = jobSchedules;
        return this;
    }

    public List<SiteRecoveryAction> getActions() {
        return actions;
    }

    public Job setActions(List<SiteRecoveryAction> actions) {
        this.actions = actions;
        return this;
    }

    /**
     * Clears the computed next run of every schedule, so the scheduler computes them anew from
     * the job's current state (enabled, licensed).
     */
    public Job resetSchedules() {
        if (jobSchedules != null) {
            for (JobScheduleProperties schedule : jobSchedules) {
                schedule.setPreviousNextRun(schedule.getNextRun());
                schedule.setNextRun(null);
                schedule.setNextTriggeredRun(null);
            }
        }
        return this;
    }

    /**
     * Time zone the job's times are shown in: the zone of its first schedule, or the server's
     * zone when it has none. Never null.
     */
    public String resolveTimezone() {
        if (jobSchedules != null) {
            for (JobScheduleProperties schedule : jobSchedules) {
                String timezone = schedule.resolveTimezone();
                if (timezone != null) {
                    return timezone;
                }
            }
        }
        return DateTimeZone.getDefault().getID();
    }

    // ---- job kind helpers

    public boolean isSiteRecovery() {
        return type == TYPE.SITE_RECOVERY;
    }

    public boolean isBackupCopyJob() {
        return type == TYPE.BACKUP_COPY;
    }

    public boolean isBackupCopyToTape() {
        return type == TYPE.BACKUP_COPY && targetStorageType == TARGET_STORAGE_TYPE.TAPE;
    }

    /**
     * Restores from tape: of VMs (to a hypervisor) or of backups (to a repository).
     */
    public boolean isRecoveryTapeBackup() {
        return isRecoveryTapeBackupToVm() || isRecoveryTapeBackupToRepository();
    }

    public boolean isRecoveryTapeBackupToVm() {
        return type == TYPE.RECOVERY_VMS_FROM_TAPE;
    }

    public boolean isRecoveryTapeBackupToRepository() {
        return type == TYPE.RECOVERY_BACKUPS_FROM_TAPE;
    }

    /**
     * Any job that writes to or reads from tape.
     */
    public boolean isTapeBackupRelated() {
        return isBackupCopyToTape() || isRecoveryTapeBackup();
    }

    // ---- Hierarchical: a job sits in its group

    @Override
    public Hierarchical getParent() {
        return group;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Leaves out every association, so printing never loads lazy data.
     */
    @Override
    public String toString() {
        return "Job{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", hvType=" + hvType +
                ", status=" + status +
                ", enabled=" + enabled +
                ", licensed=" + licensed +
                '}';
    }
}
