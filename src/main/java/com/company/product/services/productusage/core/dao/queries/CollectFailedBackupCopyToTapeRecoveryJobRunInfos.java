/*
 * Fetches failed recovery-from-tape job runs with their error events as FailedJobRunInfo records.
 * run binds the recovery job type, the NONE hypervisor type, the failed run state and the error
 * severity into the constant HQL query. It passes the resulting tuples to
 * ProductUsageTupleMappers. The Hibernate Session comes from the caller through the generated
 * constructor.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectFailedBackupCopyToTapeRecoveryJobRunInfos {

    /**
     * Rows are kept only for jobs whose own hvType is NONE, so the source hypervisor type is read
     * from the backup object linked by sourceVid instead (bo.id 42 matches BACKUP_OBJECT-42).
     * Unlike the backup copy query, there is no isVmTemplate column. Each run gives one row per
     * pairing of its error events with matching job objects. Runs lacking a summary, an error
     * event or such a job object are absent.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE_RECOVERY = """
            SELECT
                je.id AS jobRunId,
                bo.hvType as sourceHvType,
                'RECOVERY_BACKUPS_FROM_TAPE' AS jobType,
                'NONE' AS hvType,
                jesum.vmPlannedCount AS noOfJobObjects,
                jesum.dataTransferred AS backupDataSizeTotal,
                jesum.duration AS jobRunDurationInMilliseconds,
                e.name AS code,
                e.description AS reason,
                e.relatedVid1 AS relatedVid1
            FROM JobExecution je
                JOIN JobExecutionSummary jesum ON je.summary = jesum.id
                JOIN Job j ON je.job = j.id
                JOIN Event e ON je.id = e.jobExecutionId
                JOIN JobObject jo ON j.id = jo.job
                JOIN BackupObject bo ON jo.sourceVid = CONCAT('BACKUP_OBJECT-', bo.id)
            WHERE j.type = :recoveryFromTapeJobType
                AND j.hvType = :hvNone
                AND je.state = :jeFailed
                AND e.severity = :errorSeverity
            """;

    private final Session session;

    /**
     * Collects failed recovery from tape job runs with their error events.
     * Among others the query uses these tables:
     * 
     * - JobExecution
     * - JobExecutionSummary (to get amount of transferred data)
     * - Event (to get event code, and reason)
     * - BackupObject (to get source hypervisor type)
     */
    public List<FailedJobRunInfo> run() {
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
                .setParameter("recoveryFromTapeJobType", Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                .setParameter("hvNone", CommonConstants.HvType.NONE)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .list();

        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
