/*
 * Fetches failed runs of caller-chosen job and hypervisor types, with their error events, as
 * FailedJobRunInfo records. run binds both lists plus the fixed site recovery type, failed state
 * and error severity into one HQL query, then maps the tuples through ProductUsageTupleMappers.
 * Here the job type and hypervisor type come from the Job row itself rather than constant labels.
 * No job objects are joined, so each failed run that has a summary yields one row per error event.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectFailedJobRunInfos {

    /**
     * noOfJobObjects is the count of the job's SiteRecoveryAction rows when the job is of site
     * recovery type, and the summary's planned VM count otherwise. vmwareVmTemplate is true when
     * any job object's sourceVid names a template VMware VM (vm.id 7 matches VM-7). It is false
     * otherwise, including for jobs with no job objects.
     */
    private static final String QUERY_LIST_OF_FAILED_JOB_INFO = """
            select
                je.id as jobRunId,
                j.type as jobType,
                j.hvType as hvType,
                cast(
                    case
                        when j.type = :siteRecoveryType
                        then (
                            select count(a.id)
                            from SiteRecoveryAction a
                            where a.job = j
                        )
                        else jesum.vmPlannedCount
                    end
                as int) as noOfJobObjects,
                jesum.dataTransferred as backupDataSizeTotal,
                jesum.duration as jobRunDurationInMilliseconds,
                e.name as code,
                e.description as reason,
                e.relatedVid1 as relatedVid1,
                (
                    select case when count(vm.id) > 0 then true else false end
                    from JobObject jo, VmwareVirtualMachine vm
                    where jo.job = j
                      and jo.sourceVid = concat('VM-', str(vm.id))
                      and vm.isTemplate = true
                ) as vmwareVmTemplate
            from JobExecution je
                join je.job j
                join je.summary jesum
                join Event e on e.jobExecutionId = je.id
            where j.type in (:jobTypes)
                and j.hvType in (:hvTypes)
                and je.state = :failedState
                and e.severity = :errorSeverity
            """;

    private final Session session;

    /**
     * Collects failed job runs of the given job and hypervisor types with their error events.
     * <p>
     * Among others the query uses these tables:
     * - JobExecution
     * - JobExecutionSummary (to get amount of transferred data)
     * - Event (to get event code, and reason)
     * <p>
     * For site recovery jobs the number of job objects is the number of their actions.
     */
    public List<FailedJobRunInfo> run(List<Job.TYPE> jobTypes, List<CommonConstants.HvType> hvTypes) {
        // siteRecoveryType is bound even when it is not among jobTypes; in that case the CASE
        // branch simply never matches.
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_FAILED_JOB_INFO, Tuple.class)
                .setParameterList("jobTypes", jobTypes)
                .setParameterList("hvTypes", hvTypes)
                .setParameter("siteRecoveryType", Job.TYPE.SITE_RECOVERY)
                .setParameter("failedState", JobExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .list();

        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
