/*
 * Counts BackupObject rows of BACKUP jobs, matched by job uuid, that have at least one savepoint
 * with immutableExpired set, and returns the count as an int.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.services.job.management.core.model.Job;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/**
 * Counts backup objects of backup jobs that have at least one savepoint with
 * {@code immutableExpired} set.
 */
@RequiredArgsConstructor
public final class CountBackupObjectsWithImmutableRps {

    /**
     * EXISTS counts each backup object once even when several of its savepoints qualify.
     */
    private static final String QUERY = """
        SELECT COUNT(bo.id)
        FROM Job j
            JOIN BackupObject bo ON j.uuid = bo.jobUuid
        WHERE j.type = :jobType
          AND EXISTS (
              SELECT 1
              FROM Savepoint sp
              WHERE sp.backupObjectSavepointId = bo.id
                AND sp.immutableExpired IS NOT NULL
          )
        """;

    private final Session session;

    public int run() {
        final Long count = session.createQuery(QUERY, Long.class)
                                  .setParameter("jobType", Job.TYPE.BACKUP)
                                  .getSingleResult();
        // toIntExact throws ArithmeticException if the count exceeds the int range.
        return Math.toIntExact(count);
    }
}
