/*
 * Reads one row per succeeded execution of a job whose type and hv type are in the caller's lists.
 * Each execution is joined to its job and its summary, and every tuple becomes a
 * SuccessfulJobRunInfo through ProductUsageTupleMappers. The only state is the Hibernate session
 * handed in at construction.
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

/**
 * Collects per-run telemetry (job run id, job type, hv type, duration,
 * size) for {@code SUCCEEDED} job executions only.
 */
@RequiredArgsConstructor
public final class CollectSuccessfulJobRunInfos {

    /**
     * The object count comes from the summary's vmPlannedCount, except for site recovery jobs,
     * where it is the number of SiteRecoveryAction rows of the job. The CAST to int keeps the
     * value an Integer, which the mapper casts to directly.
     */
    private static final String QUERY_LIST_OF_SUCCESSFUL_JOB_INFO = """
        SELECT
            je.id AS jobRunId,
            j.type AS jobType,
            j.hvType AS hvType,
            CAST((CASE WHEN j.type = :siteRecoveryJobType
            THEN (SELECT COUNT(*) FROM SiteRecoveryAction a WHERE a.job = j.id) ELSE jesum.vmPlannedCount END) AS int) AS noOfJobObjects,
            jesum.dataTransferred AS backupDataSizeTotal,
            jesum.duration AS jobRunDurationInMilliseconds
        FROM Job j
            JOIN JobExecution je ON j.id = je.job
            JOIN JobExecutionSummary jesum ON je.summary = jesum.id
        WHERE j.type IN (:jobTypes)
            AND j.hvType IN (:hvTypes)
            AND je.state = :jobExecutionSucceeded
        """;

    private final Session session;

    /**
     * There is no ORDER BY, so rows come back in whatever order the database returns them.
     */
    public List<SuccessfulJobRunInfo> run(final List<Job.TYPE> jobTypes, final List<CommonConstants.HvType> hvTypes) {
        final List<Tuple> tuples = session
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_JOB_INFO, Tuple.class)
            .setParameter("siteRecoveryJobType", Job.TYPE.SITE_RECOVERY)
            .setParameter("jobExecutionSucceeded", JobExecution.STATE.SUCCEEDED)
            .setParameterList("jobTypes", jobTypes)
            .setParameterList("hvTypes", hvTypes)
            .list();

        return tuples.stream()
                     .map(ProductUsageTupleMappers::toSuccessfulJobRunInfo)
                     .collect(Collectors.toList());
    }
}
