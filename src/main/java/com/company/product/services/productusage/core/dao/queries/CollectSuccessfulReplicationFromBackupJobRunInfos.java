package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * Collects per-run telemetry for successful replication jobs marked as
 * {@code fromBackup}, reported as replication from backup.
 */
@RequiredArgsConstructor
public final class CollectSuccessfulReplicationFromBackupJobRunInfos {

    /**
     * Job type and hv type are fixed literals, so every successful replication job with fromBackup set
     * is reported as REPLICATION / FROM_BACKUP. No run id is selected, so that property stays
     * unset.
     */
    private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP = """
        SELECT
            'REPLICATION' AS jobType,
            'FROM_BACKUP' AS hvType,
            jesum.vmPlannedCount AS noOfJobObjects,
            jesum.dataTransferred AS backupDataSizeTotal,
            jesum.duration AS jobRunDurationInMilliseconds
        FROM Job j
            JOIN JobExecution je ON j.id = je.job
            JOIN JobExecutionSummary jesum ON je.summary = jesum.id
        WHERE j.type = :jobType AND j.fromBackup = true
            AND je.state = :jeSucceeded
        """;

    private final Session session;

    @SuppressWarnings("unchecked")
    public List<SuccessfulJobRunInfo> run() {
        // aliasToBean sets bean properties by alias name, so each alias must match a
        // SuccessfulJobRunInfo property.
        return (List<SuccessfulJobRunInfo>) session
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_FOR_REPLICATION_FROM_BACKUP)
            .setParameter("jobType", Job.TYPE.REPLICATION)
            .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
            .setResultTransformer(Transformers.aliasToBean(SuccessfulJobRunInfo.class))
            .list();
    }
}
