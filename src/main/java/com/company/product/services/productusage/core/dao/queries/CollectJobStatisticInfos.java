/*
 * Produces statistics of restore points and run outcomes per job type and hypervisor type, as
 * JobStatisticInfo records. run binds the step and run states, the full backup modes and the
 * caller's type lists into one grouped HQL query. It then converts each tuple with
 * ProductUsageTupleMappers.toJobStatisticInfo. Type pairs with no job runs produce no row.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectJobStatisticInfos {

    /**
     * The left join repeats each run once per step and keeps runs without steps. Step counts
     * therefore use plain COUNT over CASE, which counts only non-null results, while run counts
     * need DISTINCT je.id: a succeeded run with 3 steps counts once, not 3 times. Active full
     * restore points include steps whose run has no full backup mode set. fullBackup is compared
     * with the strings 'true' and 'false'. Runs in states other than succeeded or failed count in
     * neither run total.
     */
    private static final String QUERY_LIST_OF_JOB_STATISTIC_INFO = """
            SELECT
                j.type AS jobType,
                j.hvType AS hvType,
                CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                    AND jes.fullBackup = 'false' THEN 1 END) AS int) AS noOfIncrementalRps,
                CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                    AND jes.fullBackup = 'true' AND je.fullBackupMode = :fullBackupSynthetic THEN 1 END) AS int) AS noOfFullSyntheticRps,
                CAST(COUNT(CASE WHEN jes.state = :jesSucceeded
                    AND jes.fullBackup = 'true' AND (je.fullBackupMode = :fullBackupActive OR je.fullBackupMode IS NULL) THEN 1 END) AS int) AS noOfFullActiveRps,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeSucceeded THEN je.id END) AS int) AS noOfSuccessfulJobRuns,
                CAST(COUNT(DISTINCT CASE WHEN je.state = :jeFailed THEN je.id END) AS int) AS noOfFailedJobRuns
            FROM Job j
                JOIN JobExecution je ON j.id = je.job
                LEFT JOIN JobExecutionStep jes ON je.id = jes.jobExecution
            WHERE j.type IN (:jobTypes) AND j.hvType IN (:hvTypes)
            GROUP BY j.type, j.hvType
            """;

    private final Session session;

    /**
     * Collects job statistics grouped by job type and hypervisor type.
     * <p>
     * The query uses these tables:
     * 
     * - Job
     * - JobExecution
     * - JobExecutionStep
     * <p>
     * Restore point counts are based on succeeded job steps, run counts on distinct job runs.
     */
    public List<JobStatisticInfo> run(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_JOB_STATISTIC_INFO, Tuple.class)
                .setParameter("jesSucceeded", JobExecutionStep.STATE.SUCCEEDED)
                .setParameter("fullBackupSynthetic", JobExecution.FULL_BACKUP_MODE.SYNTHETIC)
                .setParameter("fullBackupActive", JobExecution.FULL_BACKUP_MODE.ACTIVE)
                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .setParameter("jeFailed", JobExecution.STATE.FAILED)
                .setParameterList("jobTypes", jobTypes)
                .setParameterList("hvTypes", hvTypes)
                .list();

        // Each grouped row becomes one JobStatisticInfo.
        return tuples.stream()
                .map(ProductUsageTupleMappers::toJobStatisticInfo)
                .collect(Collectors.toList());
    }
}
