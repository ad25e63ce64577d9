/*
 * Counts SiteRecoveryAction rows in 'FAILOVER' and 'FAILBACK' buckets chosen by action type, using
 * type lists from SiteRecoveryActionQueryLists, and returns a map from bucket name to count
 * through the session passed to the constructor.
 */
package com.company.product.services.productusage.core.dao.queries;

import jakarta.persistence.Tuple;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

@RequiredArgsConstructor
public final class CollectNoOfActionsByType {

    /**
     * A type in both lists lands in FAILOVER because CASE takes the first match, and a type in
     * neither list forms a null bucket.
     */
    private static final String QUERY_LIST_OF_SR_ACTION_BY_TYPE = """
        SELECT
            (CASE
               WHEN type in (:failoverActionTypes) THEN 'FAILOVER'
               WHEN type in (:failbackActionTypes) THEN 'FAILBACK'
            END) AS jobType,
            CAST(COUNT(*) as int) AS noOfActions
        FROM SiteRecoveryAction
        GROUP BY jobType
        """;
    private final Session session;

    public Map<String, Integer> run() {
        var tuples = session.createQuery(QUERY_LIST_OF_SR_ACTION_BY_TYPE, Tuple.class)
            .setParameterList("failoverActionTypes", SiteRecoveryActionQueryLists.FAILOVER_ACTION_TYPES)
            .setParameterList("failbackActionTypes", SiteRecoveryActionQueryLists.FAILBACK_ACTION_TYPES)
            .list();

        // Grouping makes each jobType unique, so toMap meets no duplicate keys. String.valueOf
        // turns the null bucket into the key "null", and an empty table gives an empty map.
        return tuples.stream().collect(Collectors.toMap(
            t -> String.valueOf(t.get("jobType")),
            t -> ((Integer) t.get("noOfActions")).intValue()));
    }
}
