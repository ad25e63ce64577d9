/*
 * Counts succeeded and failed site recovery action runs, bucketed into FAILOVER or FAILBACK by
 * action type, and returns one SiteRecoveryActionStatisticInfo per bucket. The shared type lists
 * in SiteRecoveryActionQueryLists decide the buckets. The query walks from Job through
 * JobExecution to each SiteRecoveryActionExecution, so only runs tied to an execution are counted.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@RequiredArgsConstructor
public final class CollectSiteRecoveryActionStatisticInfos {

    /**
     * CASE takes its first match, so a type found in both lists is labelled FAILOVER. A type found
     * in neither list gets a NULL jobType and forms its own group. Because hvType is a constant,
     * GROUP BY makes at most three rows: FAILOVER, FAILBACK and NULL. noOfActions is a fixed 0,
     * and runs in any state other than succeeded or failed count toward neither column.
     */
    private static final String QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO = """
            SELECT
                (CASE
                   WHEN actionRun.actionType in (:failoverActionTypes) THEN 'FAILOVER'
                   WHEN actionRun.actionType in (:failbackActionTypes) THEN 'FAILBACK'
                END) AS jobType,
                'NONE' AS hvType,
                0 AS noOfActions,
                CAST(COUNT(CASE WHEN actionRun.state = :actionRunSucceeded
                THEN 1 END) as int) AS noOfSuccessfulActionRuns,
                CAST(COUNT(CASE WHEN actionRun.state = :actionRunFailed
                THEN 1 END) as int) AS noOfFailedActionRuns
            FROM Job j
                JOIN JobExecution je ON j.id = je.job
                JOIN SiteRecoveryActionExecution actionRun ON je.id = actionRun.jobExecution
            GROUP BY jobType, hvType
            """;

    private final Session session;

    /**
     * The Query is untyped, so list() returns a raw List that is assigned unchecked. An empty
     * result gives an empty list.
     */
    public List<SiteRecoveryActionStatisticInfo> run() {
        return session.createQuery(QUERY_LIST_OF_SR_ACTION_STATISTIC_INFO)
                .setParameterList("failoverActionTypes",
                        SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
                .setParameterList("failbackActionTypes",
                        SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)

                .setParameter("actionRunSucceeded", SiteRecoveryActionExecution.STATE.SUCCEEDED)
                .setParameter("actionRunFailed", SiteRecoveryActionExecution.STATE.FAILED)

                .setResultTransformer(Transformers.aliasToBean(SiteRecoveryActionStatisticInfo.class))
                .list();
    }
}
