package com.company.product.services.job.run.jobRunner.thread.tasks;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A unit of work handed to a JobRunnerThread through its queue: run a job (RUN) or end the thread
 * (SHUTDOWN). The run options mirror the ones of the job execution that the run creates; the enum
 * constants have the names of the JobExecution enums they are converted to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobRunTask {

    public enum TYPE {
        RUN,
        /** sentinel that ends the runner thread's loop */
        SHUTDOWN
    }

    public enum STOP_TYPE {
        /** stop the whole job run */
        ALL,
        /** stop only the given source objects of the run */
        SPECIFIC
    }

    public enum STOP_REASON {
        MANUAL,
        AUTO,
        JOB_REMOVAL,
        JOB_SCHEDULE_LIMIT,
        PRODUCT_SHUTDOWN,
        DATABASE_SWITCH,
        MAINTENANCE,
        TENANT_DISABLE,
        REAL_TIME_FAILOVER_ACTION,
        SITE_RECOVERY_FAILOVER_ACTION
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

    public enum FULL_BACKUP_MODE {
        SYNTHETIC,
        ACTIVE
    }

    public enum SITE_RECOVERY_RUN_TYPE {
        TEST,
        RUN
    }

    public enum RECOVERY_TIME_OBJECTIVE_TYPE {
        MINUTE,
        HOUR
    }

    public enum FAILOVER_TYPE {
        PLANNED_FAILOVER,
        EMERGENCY_FAILOVER
    }

    private TYPE type = TYPE.RUN;
    private Job job;
    /** account the run executes as */
    private BasicAccountInfo accountInfo;
    /** user who started the run */
    private BasicAccountInfo initiatedByInfo;
    private boolean scheduled;
    private Long jobScheduleId;
    /** the run is rejected when it starts at or after this time; null means no limit */
    private DateTime deadline;
    private RUN_TYPE runType = RUN_TYPE.ALL;
    private String[] sourceVids;
    private BACKUP_TYPE backupType;
    private FULL_BACKUP_MODE fullBackupMode;
    private SITE_RECOVERY_RUN_TYPE siteRecoveryRunType;
    private RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType;
    private Integer recoveryTimeObjective;
    private FAILOVER_TYPE failoverType;
    private boolean useLastRunSavepointRetentionSetting;
    private Integer customKeepSavepointCount;
    private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;
    private Boolean resume;

    /**
     * The sentinel task that ends a runner thread.
     */
    public static JobRunTask shutdown() {
        return new JobRunTask().setType(TYPE.SHUTDOWN);
    }
}
