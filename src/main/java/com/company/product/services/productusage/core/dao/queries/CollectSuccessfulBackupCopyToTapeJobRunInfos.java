/*
 * Lists one summary row per succeeded execution of a backup copy job that targets tape storage.
 * The query returns Tuples, and ProductUsageTupleMappers.toSuccessfulJobRunInfo turns each one
 * into a SuccessfulJobRunInfo. The jobType and hvType labels are literals, while the object count,
 * data size and duration come from the execution's JobExecutionSummary.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

@RequiredArgsConstructor
public final class CollectSuccessfulBackupCopyToTapeJobRunInfos {

    /**
     * The inner joins skip executions with no summary or job row. The filters keep only
     * BACKUP_COPY jobs with a TAPE target storage type whose execution state is SUCCEEDED. No
     * grouping is done, so a job that succeeded three times yields three rows, each keyed by its
     * own je.id.
     */
    private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE = """
            SELECT
                je.id AS jobRunId,
                'BACKUP_COPY' AS jobType,
                'TAPE' AS hvType,
                jesum.vmPlannedCount AS noOfJobObjects,
                jesum.dataTransferred AS backupDataSizeTotal,
                jesum.duration AS jobRunDurationInMilliseconds
            FROM JobExecution je
                JOIN JobExecutionSummary jesum ON je.summary = jesum.id
                JOIN Job j ON je.job = j.id
            WHERE j.type = :backupCopyJobType
                AND j.targetStorageType = :tapeTargetStorage
                AND je.state = :jeSucceeded
            """;

    private final Session session;

    public List<SuccessfulJobRunInfo> run() {
        // Passing Tuple.class gives a typed query whose elements are named by the aliases. Each
        // tuple is then mapped, and the results are collected into a new list. No matches gives an
        // empty list.
        return session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE, Tuple.class)
                .setParameter("backupCopyJobType", Job.TYPE.BACKUP_COPY)
                .setParameter("tapeTargetStorage", Job.TARGET_STORAGE_TYPE.TAPE)

                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .list()
                .stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }
}
