/*
 * Counts succeeded and failed executions of replication jobs flagged fromBackup, and returns them
 * as one JobStatisticInfo row built by alias-to-bean. The jobType and hvType labels and the three
 * restore-point counts are literals in the query, so only the two run counts come from data. The
 * whole lookup is one query in the injected Hibernate session.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@RequiredArgsConstructor
public final class CollectReplicationFromBackupJobStatisticInfo {

    /**
     * The inner JOIN drops jobs that have never run, and COUNT DISTINCT counts each execution id
     * at most once. The CASE yields NULL for executions in any other state, so those add to
     * neither count. With no matching jobs, the query still returns one row of zeros, which
     * getSingleResult relies on. The restore-point columns are always 0 here.
     */
    private static final String QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP = """
            SELECT
                'REPLICATION' AS jobType,
                'FROM_BACKUP' AS hvType,
                0 AS noOfIncrementalRps,
                0 AS noOfFullSyntheticRps,
                0 AS noOfFullActiveRps,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded THEN je.id END) as int) AS noOfSuccessfulJobRuns,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed THEN je.id END) as int) AS noOfFailedJobRuns
            FROM Job j
                JOIN JobExecution je ON je.job = j.id
            WHERE j.type = :jobType AND j.fromBackup = true
            """;

    private final Session session;

    public JobStatisticInfo run() {
        // Jobs are selected as Job.TYPE.REPLICATION with fromBackup set; the 'REPLICATION' label
        // comes from the literal.
        return (JobStatisticInfo) session.createQuery(QUERY_JOB_STATISTIC_INFO_FOR_REPLICATION_FROM_BACKUP)
                .setParameter("jobType", Job.TYPE.REPLICATION)

                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)

                .setResultTransformer(Transformers.aliasToBean(JobStatisticInfo.class))
                .getSingleResult();
    }
}
