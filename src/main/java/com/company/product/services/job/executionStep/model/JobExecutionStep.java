package com.company.product.services.job.executionStep.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The processing of one job object (source object) within one job execution: its state, progress,
 * verification state and data copy figures. Setters return this for chaining.
 */
@Entity
@Table(name = "JobExecutionSteps")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class JobExecutionStep implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    @ManyToOne
    @JoinColumn(name = "JobExecution", nullable = false)
    JobExecution jobExecution;

    @ManyToOne
    @JoinColumn(name = "Job", nullable = false)
    Job job;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    String sourceVid;

    @Basic
    @Column(name = "Name")
    String name;

    @Basic
    @Column(name = "State", nullable = false)
    STATE state;

    @Basic
    @Column(name = "VerificationState")
    VERIFICATION_STATE verificationState;

    @Column(name = "started")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime started;

    @Column(name = "finished")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    DateTime finished;

    /** in hundredths of a percent */
    @Basic
    @Column(name = "Progress")
    Integer progress;

    /** whether the run of the object made a full backup; null until the backup mode is chosen */
    @Basic
    @Column(name = "FullBackup")
    Boolean fullBackup;

    @Basic
    @Column(name = "DataTransferred")
    Long dataTransferred;

    @Basic
    @Column(name = "DataTransferredUncompressed")
    Long dataTransferredUncompressed;

    @Basic
    @Column(name = "DataTransferredLastRetry")
    Long dataTransferredLastRetry;

    @Basic
    @Column(name = "DataTransferredUncompressedLastRetry")
    Long dataTransferredUncompressedLastRetry;

    /** bytes per second */
    @Basic
    @Column(name = "Speed")
    Long speed;

    /** milliseconds of data copy */
    @Basic
    @Column(name = "Duration")
    Long duration;

    @Basic
    @Column(name = "BandwidthLimit")
    Long bandwidthLimit;

    @Basic
    @Column(name = "SkippedItemsCount")
    Long skippedItemsCount;

    @Basic
    @Column(name = "ScreenshotPath")
    String screenshotPath;

    /** transport modes reported by the source transporter, comma separated */
    @Basic
    @Column(name = "SourceTransportModes")
    String sourceTransportModes;

    /** transport modes reported by the target transporter, comma separated */
    @Basic
    @Column(name = "TargetTransportModes")
    String targetTransportModes;

    @Basic
    @Column(name = "JobScheduleId")
    Long jobScheduleId;

    /** set while a site recovery test fails over the replica of a running real-time replication */
    @Basic
    @Column(name = "IsTestModeRunning")
    Boolean isTestModeRunning;

    /** the logical steps of the object's processing that its hypervisor gives for the job type (LogicalStep.STEP names, comma separated) */
    @Basic
    @Column(name = "LogicalSteps", length = 1024)
    String logicalSteps;

    /** the logical step the processing is in, or the last one it reached */
    @Basic
    @Column(name = "LogicalStep")
    String logicalStep;

    public boolean isSucceeded() {
        return STATE.SUCCEEDED == state;
    }

    public boolean isFailed() {
        return STATE.FAILED == state;
    }

    public enum STATE {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED;

        /**
         * SUCCEEDED, FAILED, STOPPED and SKIPPED end the processing of the object.
         */
        public boolean isTerminal() {
            return this == SUCCEEDED || this == FAILED || this == STOPPED || this == SKIPPED;
        }
    }

    public enum VERIFICATION_STATE {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }
}
