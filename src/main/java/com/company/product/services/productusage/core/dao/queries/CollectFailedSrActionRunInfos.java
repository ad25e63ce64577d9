/*
 * Fetches failed site recovery action runs with their error events as FailedJobRunInfo records,
 * one row per pairing of an action run with an error event of its job execution. run binds the
 * failover, failback and per-platform action type lists from SiteRecoveryActionQueryLists, plus
 * the failed state and error severity. It then maps the tuples through ProductUsageTupleMappers.
 * Here jobRunId holds the action run's id, not a job execution id.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import jakarta.persistence.Tuple;

import java.util.List;

import lombok.AllArgsConstructor;

import org.hibernate.Session;

@AllArgsConstructor
public final class CollectFailedSrActionRunInfos {

    /**
     * Joining items and events gives items × events rows per action run, and grouping by action
     * run and event leaves one row per event, with COUNT giving the item count. For example, 3
     * items and 2 error events give 2 rows, each with noOfJobObjects 3. Size is looked up by
     * rebuilding the item vid, e.g. HYPERV_VM-5 for Hyper-V VM 5. Action types in no pair list add
     * 0, and a type in neither the failover nor the failback list leaves jobType null. Duration is
     * finished minus started.
     */
    private static final String QUERY_LIST_OF_FAILED_SR_ACTION_INFO = """
            SELECT
                actionRun.id AS jobRunId,
                (CASE
                   WHEN actionRun.actionType in (:failoverActionTypes)
                   THEN 'FAILOVER'
                   WHEN actionRun.actionType in (:failbackActionTypes)
                   THEN 'FAILBACK'
                END) AS jobType,
                'NONE' AS hvType,
                CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects,
                SUM((CASE
                       WHEN actionRun.actionType in (:vmwarePairTypes)
                       THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid)
                       WHEN actionRun.actionType in (:hypervPairTypes)
                       THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid)
                       WHEN actionRun.actionType in (:awsPairTypes)
                       THEN (SELECT size FROM Ec2Instance WHERE concat('AWS_EC2INSTANCE-', id) = actionItemRun.itemVid)
                       ELSE 0
                   END)
                ) as backupDataSizeTotal,
                CAST((actionRun.finished - actionRun.started) as long) as jobRunDurationInMilliseconds,
                e.name as code,
                e.description as reason,
                e.relatedVid1 as relatedVid1
            FROM SiteRecoveryActionExecution actionRun
                JOIN SiteRecoveryActionItemExecution actionItemRun ON actionRun.id = actionItemRun.siteRecoveryActionExecution
                JOIN Event e ON actionRun.jobExecution = e.jobExecutionId
            WHERE actionRun.state = :actionRunFailed AND e.severity = :errorSeverity
            GROUP BY actionRun.id, e.id
            """;

    private final Session session;

    /**
     * Collects site recovery action runs with their error events.
     * <p>
     * Among others the query uses these tables:
     * - SiteRecoveryActionExecution
     * - SiteRecoveryActionItemExecution (to count of job objects)
     * - Event (to get event code, and reason)
     */
    public List<FailedJobRunInfo> run() {
        // Every list placeholder in the query needs its list bound here.
        List<Tuple> tuples = session.createQuery(QUERY_LIST_OF_FAILED_SR_ACTION_INFO, Tuple.class)
                .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
                .setParameterList("vmwarePairTypes", SiteRecoveryActionQueryLists.VMWARE_PAIR_TYPES)
                .setParameterList("hypervPairTypes", SiteRecoveryActionQueryLists.HYPERV_PAIR_TYPES)
                .setParameterList("awsPairTypes", SiteRecoveryActionQueryLists.AWS_PAIR_TYPES)
                .setParameter("actionRunFailed", SiteRecoveryActionExecution.STATE.FAILED)
                .setParameter("errorSeverity", PlatformEventConstants.SEVERITY.ERROR)
                .list();

        return ProductUsageTupleMappers.toFailedJobRunInfos(tuples);
    }
}
