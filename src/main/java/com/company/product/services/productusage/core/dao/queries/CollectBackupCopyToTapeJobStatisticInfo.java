/*
 * Counts the succeeded and failed executions of BACKUP_COPY jobs whose target storage is TAPE,
 * returning one JobStatisticInfo labelled BACKUP_COPY and TAPE. The query yields a single tuple,
 * which ProductUsageTupleMappers turns into the result.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectBackupCopyToTapeJobStatisticInfo
{
    /**
     * The inner join drops jobs that never ran. With no matching executions both counts are 0,
     * because COUNT ignores the nulls that CASE yields for other states. The three Rps columns are
     * fixed at 0 rather than queried.
     */
    private static final String QUERY_BACKUP_COPY_TO_TAPE = """
            SELECT
                'BACKUP_COPY' AS jobType,
                'TAPE' AS hvType,
                0 AS noOfIncrementalRps,
                0 AS noOfFullSyntheticRps,
                0 AS noOfFullActiveRps,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded THEN je.id END) as int) AS noOfSuccessfulJobRuns,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed THEN je.id END) as int) AS noOfFailedJobRuns
            FROM Job j
                JOIN JobExecution je ON je.job = j.id
            WHERE j.type = :backupCopyJobType
            AND j.targetStorageType = :tapeTargetStorage
            """;

    private final Session session;

    public JobStatisticInfo run()
    {
        var result = session.createQuery(QUERY_BACKUP_COPY_TO_TAPE, Tuple.class)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)
                .getSingleResult();

        return ProductUsageTupleMappers.toJobStatisticInfo(result);
    }
}
