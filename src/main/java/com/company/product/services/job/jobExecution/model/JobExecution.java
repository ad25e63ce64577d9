/*
 * Persists one run of a job as a JPA entity mapped to the JobExecutions table, with Lombok
 * generating chained getters and setters except where methods are written by hand. Each execution
 * belongs to one Job and owns one JobExecutionSummary that is saved and loaded with it. The run's
 * lifecycle is held in state. Most other options are nested-enum fields stored through JPA's
 * default ordinal encoding, so the constant order of each enum is part of the stored data. Source
 * ids are kept in one column as a semicolon-joined string and exposed as an array.
 */
package com.company.product.services.job.jobExecution.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "JobExecutions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class JobExecution implements Identifiable {

    /**
     * String names of the fields below; each must stay equal to its Java field name, or any lookup
     * made with these strings stops matching the property.
     */
    public static final String JOB_FIELD = "job";
    public static final String STATE_FIELD = "state";
    public static final String STARTED_FIELD = "started";
    public static final String FINISHED_FIELD = "finished";
    public static final String ID_FIELD = "id";
    /**
     * Both joins and splits sourceVids, so an id that itself contains this character comes back as
     * two ids.
     */
    private static final String SEPARATOR = ";";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    String uuid;

    @Basic
    @Column(name = "State", nullable = false)
    STATE state;

    @ManyToOne
    @JoinColumn(name = "Job", nullable = false)
    Job job;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime added;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime started;
    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime finished;

    /**
     * Cascade ALL makes persisting, merging or removing an execution do the same to its summary,
     * and eager fetch loads the summary with every execution read.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "SummaryId", nullable = false)
    JobExecutionSummary summary;

    @Basic
    @Column(name = "RunType", nullable = false)
    RUN_TYPE runType;

    @Basic
    @Column(name = "SourceVids", nullable = true)
    String sourceVids;

    @Basic
    @Column(name = "BackupType", nullable = true)
    BACKUP_TYPE backupType;

    @Basic
    @Column(name = "FullBackupMode", nullable = true)
    FULL_BACKUP_MODE fullBackupMode;

    @Column(name = "BackupMethodMode")
    BACKUP_METHOD_MODE backupMethodMode;

    /**
     * Though it has no mapping annotation, field access still makes JPA persist it under a default
     * column name, as an ordinal like the others.
     */
    SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;

    @Basic
    @Column(name = "RecoveryTimeObjectiveType", nullable = true)
    RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;

    @Basic
    @Column(name = "RecoveryTimeObjective", nullable = true)
    Integer recoveryTimeObjective;

    @Basic
    @Column(name = "LastBackupObjectStorageVid", nullable = true)
    String lastBackupObjectStorageVid;

    @Basic
    @Column(name = "FailoverType", nullable = true)
    FAILOVER_TYPE failoverType;

    @Basic
    @Column(name = "StoppedByUserId", nullable = true)
    Long stoppedByUserId;
    @Basic
    @Column(name = "UseLastRunSavepointRetentionSetting", nullable = false)
    Boolean useLastRunSavepointRetentionSetting;
    @Basic
    @Column(name = "CustomKeepSavepointCount", nullable = true)
    Integer customKeepSavepointCount;
    @Basic
    @Column(name = "CustomKeepSavepointType", nullable = true)
    JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    @Basic
    @Column(name = "JobExecutionScheduleId", nullable = true)
    Long jobExecutionScheduleId;
    @Basic
    @Column(name = "JobPriority", nullable = true)
    Integer jobPriority;
    @Basic
    @Column(name = "IsResume", nullable = true)
    Boolean isResume;

    /**
     * Because this method is written by hand, Lombok generates no chained setter for id, so setId
     * returns nothing.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSucceeded() {
        return STATE.SUCCEEDED.equals(this.state);
    }

    /**
     * Returns null when nothing was stored. A stored empty string, which joining an empty array
     * produces, splits into a one-element array holding an empty string. Split also drops trailing
     * empty elements, so "a;" comes back as ["a"].
     */
    public String[] getSourceVids() {
        return null == this.sourceVids ? null : this.sourceVids.split(SEPARATOR);
    }

    /**
     * For example, {"v1", "v2"} is stored as "v1;v2", and a null array clears the column to null.
     */
    public JobExecution setSourceVids(String[] sourceVids) {
        this.sourceVids = null == sourceVids ? null : StringUtils.join(sourceVids, SEPARATOR);
        return this;
    }

    public boolean isPlannedFailover() {
        return this.failoverType == FAILOVER_TYPE.PLANNED_FAILOVER;
    }

    /**
     * Returns false when siteRecoveryRunType is null, including when it was never set;
     * isPlannedFailover behaves the same for a null failoverType.
     */
    public boolean isTestSiteRecovery() {
        return SITE_RECOVERY_RUN_TYPE.TEST == this.siteRecoveryRunType;
    }

    public boolean isFullBackup() {
        return null != this.backupType && this.backupType == BACKUP_TYPE.FULL;
    }

    /**
     * Calls job.getName(), so this throws NullPointerException on an execution whose job is still
     * null.
     */
    @Override
    public String toString() {
        return "JE for job=" + job.getName() +
                ", started=" + started +
                ", state=" + state +
                ", useLastRunSavepointRetentionSetting=" + useLastRunSavepointRetentionSetting +
                ", customKeepSavepointCount=" + customKeepSavepointCount +
                ", customKeepSavepointType=" + customKeepSavepointType +
                ", jobExecutionScheduleId=" + jobExecutionScheduleId +
                ", isResume=" + isResume;
    }

    public enum STATE {
        CREATED, RUNNING, STOPPED, FAILED, SUCCEEDED, SKIPPED;

        /**
         * CREATED and RUNNING are the only non-terminal states, and a null state also returns
         * false.
         */
        public static boolean isTerminal(STATE state) {
            return STOPPED == state || FAILED == state || SUCCEEDED == state || SKIPPED == state;
        }

        public static boolean isJustCreated(STATE state) {
            return CREATED == state;
        }
    }

    public enum RUN_TYPE {
        ALL,
        NOT_PROCESSED_ON_LAST_RUN,
        SPECIFIC
    }

    public enum BACKUP_TYPE {
        INCREMENTAL,
        FULL
    }

    public enum BACKUP_METHOD_MODE {
        NORMAL,
        STORAGE_SNAPSHOT
    }

    public enum FULL_BACKUP_MODE {
        SYNTHETIC, ACTIVE
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST, RUN
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE, HOUR
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER, EMERGENCY_FAILOVER
    }

}
