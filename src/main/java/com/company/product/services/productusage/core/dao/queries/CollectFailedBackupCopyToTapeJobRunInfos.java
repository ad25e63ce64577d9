/*
 * Fetches failed backup copy jobs that target tape, together with their error events, as
 * FailedJobRunInfo records. run binds the job type, tape storage type, failed run state and error
 * severity into the HQL query held in the constant. It then hands the resulting tuples to
 * ProductUsageTupleMappers for conversion. The caller supplies the open Hibernate Session through
 * the generated constructor.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectFailedBackupCopyToTapeJobRunInfos {

    /**
     * Inner joins keep only runs that have a summary, at least one error event and at least one
     * job object whose sourceVid names a backup object (bo.id 42 matches sourceVid
     * BACKUP_OBJECT-42). Each run yields one row per pairing of its error events with such job
     * objects. jobType and hvType are constant labels rather than columns.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE = """
            SELECT
                je.id AS jobRunId,
                bo.hvType as sourceHvType,
                bo.isVmTemplate as isVmTemplate,
                'BACKUP_COPY' AS jobType,
                'TAPE' AS hvType,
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
            WHERE j.type = :backupCopyJobType
                AND j.targetStorageType = :tapeTargetStorage
                AND je.state = :jeFailed
                AND e.severity = :errorSeverity
            """;

    private final Session session;

    /**
     * Collects failed backup copy to tape job runs with their error events.
     * <p>
     * Among others the query uses these tables:
     * 
     * - JobExecution
     * - JobExecutionSummary (to get amount of transferred data)
     * - Event (to get event code, and reason)
     * - BackupObject (to get source hypervisor type and template flag)
     */
    public List<FailedJobRunInfo> run() {
        // Parameters are bound by name, and each name must match a placeholder in the query text.
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_FAILED_JOB_INFO_FOR_BACKUP_COPY_TO_TAPE, Tuple.class)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .list();

        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
