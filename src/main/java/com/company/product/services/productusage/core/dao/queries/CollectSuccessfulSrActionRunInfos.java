/*
 * Produces one SuccessfulJobRunInfo per succeeded Site Recovery action run by grouping its item
 * runs. Hibernate's aliasToBean transformer fills the bean through setters named after each SELECT
 * alias, so every alias must match a SuccessfulJobRunInfo property.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

/**
 * Per-action telemetry for Site Recovery failover and failback runs.
 */
@RequiredArgsConstructor
public final class CollectSuccessfulSrActionRunInfos {

    /**
     * Each action type picks one size branch: for a VMware failover with three item runs,
     * noOfJobObjects is 3 and backupDataSizeTotal is the sum of the three VmwareVirtualMachine
     * sizes whose "VM-" plus id equals the item's itemVid. Types outside the three pair lists add
     * 0, and an action type in neither the failover nor the failback list gets a null jobType.
     * hvType is always the literal NONE.
     */
    private static final String QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO = """
        SELECT
            (CASE
               WHEN actionRun.actionType in (:failoverActionTypes)
               THEN 'FAILOVER'
               WHEN actionRun.actionType in (:failbackActionTypes)
               THEN 'FAILBACK'
            END) AS jobType,
            'NONE' AS hvType,
            CAST(COUNT(actionItemRun.id) as int) as noOfJobObjects,
            CAST(SUM((CASE
                   WHEN actionRun.actionType in (:vmwarePairTypes)
                   THEN (SELECT size FROM VmwareVirtualMachine WHERE concat('VM-', id) = actionItemRun.itemVid)
                   WHEN actionRun.actionType in (:hypervPairTypes)
                   THEN (SELECT size FROM HypervVirtualMachine WHERE concat('HYPERV_VM-', id) = actionItemRun.itemVid)
                   WHEN actionRun.actionType in (:awsPairTypes)
                   THEN (SELECT size FROM Ec2Instance WHERE concat('AWS_EC2INSTANCE-', id) = actionItemRun.itemVid)
                   ELSE 0
               END)
            ) as double) as backupDataSizeTotal,
            CAST((actionRun.finished - actionRun.started) as long) as jobRunDurationInMilliseconds
        FROM SiteRecoveryActionExecution actionRun
            JOIN SiteRecoveryActionItemExecution actionItemRun ON actionRun.id = actionItemRun.siteRecoveryActionExecution
        WHERE actionRun.state = :actionRunSucceeded
        GROUP BY actionRun.id
        """;

    private final Session session;

    @SuppressWarnings("unchecked")
    public List<SuccessfulJobRunInfo> run() {
        // All five type lists come from SiteRecoveryActionQueryLists, so adding an action type
        // there changes how this query labels and sizes it.
        return (List<SuccessfulJobRunInfo>) session
            .createQuery(QUERY_LIST_OF_SUCCESSFUL_SR_ACTION_INFO)
            .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
            .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
            .setParameterList("vmwarePairTypes", SiteRecoveryActionQueryLists.VMWARE_PAIR_TYPES)
            .setParameterList("hypervPairTypes", SiteRecoveryActionQueryLists.HYPERV_PAIR_TYPES)
            .setParameterList("awsPairTypes", SiteRecoveryActionQueryLists.AWS_PAIR_TYPES)
            .setParameter("actionRunSucceeded", SiteRecoveryActionExecution.STATE.SUCCEEDED)
            .setResultTransformer(Transformers.aliasToBean(SuccessfulJobRunInfo.class))
            .list();
    }
}
