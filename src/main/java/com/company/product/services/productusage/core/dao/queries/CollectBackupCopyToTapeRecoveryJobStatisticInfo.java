/*
 * Counts the succeeded and failed executions of RECOVERY_BACKUPS_FROM_TAPE jobs limited to HvType
 * NONE, returning one JobStatisticInfo labelled with that job type and NONE and mapped from the
 * single result tuple.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectBackupCopyToTapeRecoveryJobStatisticInfo
{
    /**
     * Executions in states other than SUCCEEDED or FAILED fall into neither count: a job with one
     * SUCCEEDED, one FAILED and one other run gives counts of 1 and 1. Jobs of this type with any
     * other HvType are excluded.
     */
    private static final String QUERY_BACKUP_COPY_TO_TAPE_RECOVERY = """
            SELECT
                'RECOVERY_BACKUPS_FROM_TAPE' AS jobType,
                'NONE' AS hvType,
                0 AS noOfIncrementalRps,
                0 AS noOfFullSyntheticRps,
                0 AS noOfFullActiveRps,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded THEN je.id END) as int) AS noOfSuccessfulJobRuns,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed THEN je.id END) as int) AS noOfFailedJobRuns
            FROM Job j
                JOIN JobExecution je ON je.job = j.id
            WHERE j.type = :recoveryFromTapeJobType
            AND j.hvType = :hvNone
            """;

    private final Session session;

    public JobStatisticInfo run()
    {
        // The literal labels in the SELECT are not read from the rows, so they must stay in step
        // with the job type and HvType bound here.
        var result = session.createQuery(QUERY_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameter("recoveryFromTapeJobType", Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                .setParameter("hvNone", CommonConstants.HvType.NONE)
                .getSingleResult();

        return ProductUsageTupleMappers.toJobStatisticInfo(result);
    }
}
