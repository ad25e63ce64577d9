/*
 * Turns savepoint and job attributes into localized display strings and values for reports, using
 * Lang keys for text and RenderingUtils for byte and date formatting. Each method is stateless and
 * independent, and most map null or unmatched input to a fixed fallback string instead of failing.
 */
package com.company.product.services.reporting.util;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.math.BigInteger;
import java.util.Map;

import org.joda.time.DateTime;

public class SavepointRenderingUtils {

    /**
     * Job types missing from this map have no icon position, so lookups for them yield null.
     */
    public static final Map<Job.TYPE, Integer> JOB_ICON_POS = CollectionUtils.map(
            Job.TYPE.BACKUP, 8,
            Job.TYPE.BACKUP_COPY, 16,
            Job.TYPE.FILE_LEVEL, 8);

    public static Integer renderJobIconPos(Job.TYPE jobType) {
        if (jobType == null) {
            return null;
        }
        return JOB_ICON_POS.get(jobType);
    }


    /**
     * The Lang key prefix comes from the lower-cased hypervisor type: a type whose toString is
     * "ABC" gives the key "abc.service.reporting.type.backup". BACKUP_COPY uses an unprefixed key,
     * and any other job type yields an empty string.
     */
    public static String renderJobTypeName(Job.TYPE jobType, CommonConstants.HvType hvType) {
        if (jobType == null || hvType == null) {
            return "";
        }
        String hvTypePrefix = hvType.toString().toLowerCase() + ".";

        String jobTypeName = "";

        switch (jobType) {
            case BACKUP:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.backup");
                break;
            case FILE_LEVEL:
                jobTypeName = Lang.get(hvTypePrefix + "service.reporting.type.filelevel.backup");
                break;
            case BACKUP_COPY:
                jobTypeName = Lang.get("service.reporting.type.backup.copy");
                break;
            default:
                break;
        }
        return jobTypeName;
    }

    public static String prettyBytesReport(String value, @N Integer storageType) {
        String str = Lang.get("common.na");
        // Storage types are compared by enum ordinal, so the stored integer must match the
        // FOREVER_INCREMENTAL ordinal; sizes for that storage type are always shown as N/A.
        if (storageType != null && storageType == BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal()) {
            return str;
        }

        if (value != null) {
            // The value must be a decimal integer string, or BigInteger throws
            // NumberFormatException. longValue keeps only the low 64 bits of larger numbers.
            Long val = new BigInteger(value).longValue();
            str = RenderingUtils.prettyBytes(val);
        }
        return str;
    }

    /**
     * The checks run in priority order. A removed savepoint reports pending removal whatever its
     * date. Without an expiration date, the policy picks the text, and a null policy counts as job
     * retention. With a date, a past instant shows as expired and a future one as a formatted
     * timestamp.
     */
    public static String renderProtectUntil(final Savepoint.REMOVAL_STATE removalState, final Savepoint.PROTECTED_POLICY protectedPolicy, final DateTime expirationDate) {
        if (Savepoint.REMOVAL_STATE.REMOVED == removalState) {
            return Lang.get("service.reporting.recovery.point.protected.policy.pending.removal");
        }
        if (expirationDate == null) {
            if (Savepoint.PROTECTED_POLICY.KEEP_FOREVER == protectedPolicy) {
                return Lang.get("service.reporting.recovery.point.protected.policy.keep.forever");
            }

            return (Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION == protectedPolicy || protectedPolicy == null) ? Lang.get("service.reporting.recovery.point.protected.policy.use.job.retention") : Lang.get("service.reporting.recovery.point.protected.policy.na");
        }
        return (expirationDate.getMillis() < DateTime.now().getMillis()) ? Lang.get("service.reporting.recovery.point.protected.policy.expired") : RenderingUtils.prettyDate(expirationDate, LocaleUtils.getTimestampFormat9());
    }

    /**
     * Inaccessibility overrides any check state. When the savepoint is accessible, checkState must
     * be non-null, because switching on a null enum throws NullPointerException.
     */
    public static String renderStatus(Savepoint.CHECK_STATE checkState, boolean isAccessible) {
        if (!isAccessible) {
            return Lang.get("service.reporting.recovery.point.status.inaccessible");
        }

        switch (checkState) {
            case VERIFIED:
                return Lang.get("service.reporting.recovery.point.status.full.verification");
            case CORRUPTED:
                return Lang.get("service.reporting.recovery.point.status.corrupted");
            case NOT_FOUND:
            // These states all report the same inaccessible text as the isAccessible flag.
            case DUPLICATED:
            case ORPHANED:
            case MIGRATE_PENDING:
                return Lang.get("service.reporting.recovery.point.status.inaccessible");
            default:
                return Lang.get("service.reporting.recovery.point.status.unverified");
        }
    }

    public static String renderType(Savepoint.TYPE type) {
        // Any value other than FULL, null included, is shown as incremental.
        return (Savepoint.TYPE.FULL == type ? Lang.get("common.backup.type.full") : Lang.get("common.backup.type.incremental"));
    }
}
