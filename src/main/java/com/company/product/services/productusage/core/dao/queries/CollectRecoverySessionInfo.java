/*
 * Lists one summary row per succeeded tape-recovery job execution, built the same way as the
 * backup-copy-to-tape list but for a different job type. Only jobs of type
 * RECOVERY_BACKUPS_FROM_TAPE whose hvType is CommonConstants.HvType.NONE are matched, and the
 * query's literal labels state that same type and hv type. Each Tuple is turned into a
 * SuccessfulJobRunInfo by the shared ProductUsageTupleMappers.toSuccessfulJobRunInfo, so the
 * aliases here must match what the other tape query feeds to that mapper.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.services.activity.core.integration.recovery.model.ActivityRecovery;
import com.company.product.services.activity.core.model.Activity;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@RequiredArgsConstructor
public final class CollectRecoverySessionInfo {

    /**
     * Each column is a conditional COUNT: the CASE gives 1 when both the type and the status
     * match, and NULL otherwise, which COUNT skips. For example, a completed activity whose
     * recovery type is in the FLR list adds 1 to noOfSuccessfulFlrs and nothing to any other
     * column. CAST turns HQL's long count into an int. The LEFT JOIN keeps activities that have no
     * ActivityRecovery row, so the export-backup and BMR columns, which test a.type, still see
     * them. For those rows ar.type is null and every recovery-type test fails. The aliases must
     * match RecoverySessionInfo property names for aliasToBean to fill them.
     */
    private static final String QUERY_RECOVERY_SESSION_INFO = """
            SELECT
                CAST(COUNT(CASE WHEN ar.type in (:flrTypes)
                AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulFlrs,
                CAST(COUNT(CASE WHEN ar.type in (:flrTypes)
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedFlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceExchangeType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulMsExchangeOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceExchangeType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedMsExchangeOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceMsadType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulMsActiveDirectoryOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceMsadType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedMsActiveDirectoryOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceSqlType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulMsSqlOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceSqlType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedMsSqlOlrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceOffice365Type
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulMs365Olrs,
                CAST(COUNT(CASE WHEN ar.type = :sourceOffice365Type
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedMs365Olrs,
                CAST(COUNT(CASE WHEN ar.type = :diskMountType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulUniversalOlrs,
                CAST(COUNT(CASE WHEN ar.type = :diskMountType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedUniversalOlrs,
                CAST(COUNT(CASE WHEN a.type = :exportBackupActivityType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulExportBackups,
                CAST(COUNT(CASE WHEN a.type = :exportBackupActivityType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedExportBackups,
                CAST(COUNT(CASE WHEN a.type = :bmrActivityType
                     AND a.status = :activityCompleted THEN 1 END) as int) AS noOfSuccessfulBmrs,
                CAST(COUNT(CASE WHEN a.type = :bmrActivityType
                     AND a.status = :activityFailed THEN 1 END) as int) AS noOfFailedBmrs
            FROM Activity a
                LEFT JOIN ActivityRecovery ar ON a.id = ar.activity
            """;

    /**
     * Comes from the Lombok-generated constructor. The query runs inside this session, and the
     * class never opens or closes it.
     */
    private final Session session;

    /**
     * The query aggregates with no GROUP BY, so it yields exactly one row, which getSingleResult
     * expects. With no activities, every count in that row is 0.
     */
    public RecoverySessionInfo run() {
        // The FLR types form a collection, so they are bound with setParameterList to expand the
        // IN (:flrTypes) clause. Every other parameter is a single value.
        final var flrTypes = ActivityRecovery.TYPE.getFlrTypes();
        // The cast is needed because createQuery is called without a result type. The aliasToBean
        // transformer builds the RecoverySessionInfo from the aliased columns.
        return (RecoverySessionInfo) session.createQuery(QUERY_RECOVERY_SESSION_INFO)
                .setParameterList("flrTypes", flrTypes)

                .setParameter("activityCompleted", Activity.STATUS.COMPLETED)
                .setParameter("activityFailed", Activity.STATUS.FAILED)

                .setParameter("sourceExchangeType", ActivityRecovery.TYPE.SOURCE_EXCHANGE)
                .setParameter("sourceMsadType", ActivityRecovery.TYPE.SOURCE_MSAD)
                .setParameter("sourceSqlType", ActivityRecovery.TYPE.SOURCE_SQL)
                .setParameter("sourceOffice365Type", ActivityRecovery.TYPE.SOURCE_OFFICE365)
                .setParameter("diskMountType", ActivityRecovery.TYPE.DISK_MOUNT)
                .setParameter("exportBackupActivityType", Activity.TYPE.EXPORT_BACKUP)
                .setParameter("bmrActivityType", Activity.TYPE.BMR)

                .setResultTransformer(Transformers.aliasToBean(RecoverySessionInfo.class))
                .getSingleResult();
    }
}
