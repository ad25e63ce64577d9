/*
 * Produces one SiteRecoveryActionSummaryInfo per site recovery action. Each row carries the
 * action's FAILOVER or FAILBACK label and counts of rows matching the VM/Hyper-V and AWS type
 * lists. The type lists come from SiteRecoveryActionQueryLists and are bound as IN-clause
 * collections. Rows are built by alias-to-bean from a single grouped HQL query.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@RequiredArgsConstructor
public final class CollectSiteRecoveryActionSummaryInfos {

    /**
     * GROUP BY action.id gives one row per action. Each action has one type, so for a given action
     * each count is either 0 or the number of joined rows. The two LEFT JOINs keep actions that
     * have no detail objects, and in that case a matching type counts 1. When several detail
     * objects join, the rows multiply. For example, a VM-type action with three failover detail
     * objects gives noOfVmsInAction 3 and noOfInstancesInAction 0.
     */
    private static final String QUERY_LIST_OF_SR_ACTION_SUMMARY_INFO = """
            SELECT
                (CASE
                   WHEN action.type in (:failoverActionTypes)
                   THEN 'FAILOVER'
                   WHEN action.type in (:failbackActionTypes)
                   THEN 'FAILBACK'
                END) AS jobType,
                'NONE' AS hvType,
                CAST(COUNT(CASE WHEN action.type in (:vmHypervActionTypes)
                THEN 1 END) as int) AS noOfVmsInAction,
                CAST(COUNT(CASE WHEN action.type in (:awsActionTypes)
                THEN 1 END) as int) AS noOfInstancesInAction
            FROM SiteRecoveryAction action
                LEFT JOIN SiteRecoveryFailoverActionDetailsObject failover ON action.siteRecoveryFailoverActionDetails = failover.siteRecoveryFailoverActionDetails
                LEFT JOIN SiteRecoveryFailbackActionDetailsObject failback ON action.siteRecoveryFailbackActionDetails = failback.siteRecoveryFailbackActionDetails
            GROUP BY action.id
            """;

    private final Session session;

    public List<SiteRecoveryActionSummaryInfo> run() {
        // AWS_PAIR_TYPES is the list bound to :awsActionTypes. As with the other untyped queries,
        // list() returns a raw List assigned unchecked.
        return session.createQuery(QUERY_LIST_OF_SR_ACTION_SUMMARY_INFO)
                .setParameterList("failoverActionTypes",
                        SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes",
                        SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)

                .setParameterList("vmHypervActionTypes",
                        SiteRecoveryActionQueryLists.VM_HYPERV_ACTION_TYPES)
                .setParameterList("awsActionTypes",
                        SiteRecoveryActionQueryLists.AWS_PAIR_TYPES)

                .setResultTransformer(Transformers.aliasToBean(SiteRecoveryActionSummaryInfo.class))
                .list();
    }
}
