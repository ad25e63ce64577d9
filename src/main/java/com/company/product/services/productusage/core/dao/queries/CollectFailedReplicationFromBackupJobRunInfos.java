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
public final class CollectFailedReplicationFromBackupJobRunInfos {

    /**
     * Only jobs of type REPLICATION with fromBackup set match, each row labelled REPLICATION and
     * FROM_BACKUP. One row per error event of each failed run; runs without error events are
     * absent because of the inner join.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP = """
            SELECT
                je.id AS jobRunId,
                'REPLICATION' AS jobType,
                'FROM_BACKUP' AS hvType,
                jesum.vmPlannedCount AS noOfJobObjects,
                jesum.dataTransferred AS backupDataSizeTotal,
                jesum.duration AS jobRunDurationInMilliseconds,
                e.name AS code,
                e.description AS reason,
                e.relatedVid1 AS relatedVid1
            FROM Job j
                JOIN JobExecution je ON j.id = je.job
                JOIN JobExecutionSummary jesum ON je.summary = jesum.id
                JOIN Event e ON je.id = e.jobExecutionId
            WHERE j.type = :jobType AND j.fromBackup = true
                AND je.state = :jeFailed
                AND e.severity = :errorSeverity
            """;

    private final Session session;

    /**
     * Collects failed replication from backup job runs with their error events.
     * <p>
     * The query uses these tables:
     * - Job
     * - JobExecution
     * - JobExecutionSummary (to get amount of transferred data)
     * - Event (to get event code, and reason)
     */
    public List<FailedJobRunInfo> run() {
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_FAILED_JOB_FOR_REPLICATION_FROM_BACKUP, Tuple.class)
                .setParameter("jobType", Job.TYPE.REPLICATION)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .list();

        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
