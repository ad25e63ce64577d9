/*
 * Lists one summary row per succeeded tape-recovery job execution, built the same way as the
 * backup-copy-to-tape list but for a different job type. Only jobs of type
 * RECOVERY_BACKUPS_FROM_TAPE whose hvType is CommonConstants.HvType.NONE are matched, and the
 * query's literal labels state that same type and hv type. Each Tuple is turned into a
 * SuccessfulJobRunInfo by the shared ProductUsageTupleMappers.toSuccessfulJobRunInfo, so the
 * aliases here must match what the other tape query feeds to that mapper.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

@RequiredArgsConstructor
public final class CollectSuccessfulBackupCopyToTapeRecoveryJobRunInfos {

    /**
     * The literal 'NONE' hvType matches the :hvNone filter on j.hvType. Executions missing a
     * summary or job row are dropped by the inner joins. Each succeeded execution gives its own
     * row, with duration reported in milliseconds under the jobRunDurationInMilliseconds alias.
     */
    private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY = """
            SELECT
                je.id AS jobRunId,
                'RECOVERY_BACKUPS_FROM_TAPE' AS jobType,
                'NONE' AS hvType,
                jesum.vmPlannedCount AS noOfJobObjects,
                jesum.dataTransferred AS backupDataSizeTotal,
                jesum.duration AS jobRunDurationInMilliseconds
            FROM JobExecution je
                JOIN JobExecutionSummary jesum ON je.summary = jesum.id
                JOIN Job j ON je.job = j.id
            WHERE j.type = :recoveryFromTapeJobType
                AND j.hvType = :hvNone
                AND je.state = :jeSucceeded
            """;

    private final Session session;

    public List<SuccessfulJobRunInfo> run() {
        // The query is typed to Tuple and mapped element by element. If no succeeded executions
        // match, the result is an empty list rather than null.
        return session.createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO_BACKUP_COPY_TO_TAPE_RECOVERY, Tuple.class)
                .setParameter("recoveryFromTapeJobType", Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE)
                .setParameter("hvNone", CommonConstants.HvType.NONE)

                .setParameter("jeSucceeded", JobExecution.STATE.SUCCEEDED)
                .list()
                .stream()
                .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                .collect(Collectors.toList());
    }
}
