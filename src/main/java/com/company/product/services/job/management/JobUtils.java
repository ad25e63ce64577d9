/*
 * Static helpers that turn job model values into display text, event activities and yes/no checks
 * for the job management layer. Each method is stateless and reads only its arguments, except
 * hasPermissionOn, which reads the current thread's Spring Security context. Lookups follow one
 * pattern: a switch maps a known enum constant to an i18n key or activity, and any other constant
 * throws FeatureNotSupportedException. Text comes from Lang, either as a ready string (Lang.get)
 * or as a deferred key (Lang.toKey).
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectRuntimeInfo;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class JobUtils {


    /**
     * Counts the job's objects whose runtime status is RUNNING_VM and ignores every other status.
     * Each object must have runtime info with a non-null status, because a Java switch on a null
     * enum throws NullPointerException.
     */
    public static int countFlashBootRunningVm(final Job flashBootJob) {
        int runningCount = 0;
        for (JobObject jobObject : flashBootJob.getObjects()) {
            final JobObjectRuntimeInfo.STATUS status = jobObject.getJobObjectRuntimeInfo().getStatus();
            switch (status) {
                case RUNNING_VM:
                    runningCount++;
                    break;
            }
        }

        return runningCount;
    }

    /**
     * True only when the current authentication is a UserAuthenticationToken that holds at least
     * one of the listed permissions; it returns at the first match. Any other authentication type,
     * a missing authentication or an empty list gives false.
     */
    public static boolean hasPermissionOn(List<String> permissionChecks) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            for (String role : permissionChecks) {
                if (auth.hasPermission(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a verification type to its reporting i18n key, built with Lang.toKey rather than
     * translated here. Constants other than the three listed reach the default and throw.
     */
    public static I18nKey getVmVerificationTypeDisplayText(JobOptions.VM_VERIFICATION_TYPE vmVerificationType) {
        String key;
        switch (vmVerificationType) {
            case SCREENSHOT_VERIFICATION:
                key = "service.reporting.vm.verification.screenshot";
                break;
            case BOOT_VERIFICATION:
                key = "service.reporting.vm.verification.boot";
                break;
            case NONE:
                key = "service.reporting.vm.verification.none";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + vmVerificationType);
        }
        return Lang.toKey(key);
    }

    /**
     * Maps a job type to the activity used for events. The storage type is read only for
     * RECOVERY_VMS_FROM_TAPE; every other branch ignores it, so callers may pass null for those
     * types.
     */
    public static EventConstants.ACTIVITY toEventActivity(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType) {
        EventConstants.ACTIVITY activity;
        switch (jobType) {
            case REPLICATION:
                activity = EventConstants.ACTIVITY.REPLICATION;
                break;
            case REAL_TIME_REPLICATION:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICATION;
                break;
            case BACKUP:
                activity = EventConstants.ACTIVITY.BACKUP;
                break;
            case RECOVERY_VMS:
                activity = EventConstants.ACTIVITY.RECOVER_VM;
                break;
            case BACKUP_COPY:
                activity = EventConstants.ACTIVITY.BACKUP_COPY;
                break;
            case FLASH_BOOT:
                activity = EventConstants.ACTIVITY.FLASH_BOOT;
                break;
            case REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.FAILOVER;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                activity = EventConstants.ACTIVITY.REAL_TIME_REPLICA_FAILOVER;
                break;
            case SITE_RECOVERY:
                activity = EventConstants.ACTIVITY.SITE_RECOVERY;
                break;
            case REPLICA_FAILBACK:
                activity = EventConstants.ACTIVITY.FAILBACK;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                // Only DISK selects the to-repository activity, the same one
                // RECOVERY_BACKUPS_FROM_TAPE uses; null or any other storage type falls to the
                // to-VM activity.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                } else {
                    activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
                }
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
                break;
            case RECOVERY_ORACLE_DATABASE:
                activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
                break;
            case FILE_LEVEL:
                activity = EventConstants.ACTIVITY.FILE_LEVEL;
                break;
            // Job types not listed here, for example any new Job.TYPE constant, end up in this
            // exception, so a new type needs its own case.
            default:
                throw new FeatureNotSupportedException("unsupported job type: " + jobType);
        }
        return activity;
    }

    /**
     * A null schedule means the job was started by hand and gets the manual text. A schedule with
     * a blank name, such as "" or "  ", is shown by its position through the position template;
     * any other name is returned unchanged.
     */
    public static String renderJobScheduleName(final JobScheduleProperties jobSchedule) {
        if (jobSchedule != null) {
            if (StringUtils.isBlank(jobSchedule.getScheduleName())) {
                return Lang.get("services.job.execution.schedule.position.text", new Object[]{jobSchedule.getPosition()});
            } else {
                return jobSchedule.getScheduleName();
            }
        }
        return Lang.get("services.job.execution.manual.text");
    }

    /**
     * Speed is unsupported for SITE_RECOVERY jobs and for REPLICATION on AWS; every other pair
     * gives true. Example: REPLICATION with a non-AWS type gives true, REPLICATION with AWS gives
     * false. Because the constants are on the left of equals, null arguments also give true.
     */
    public static boolean isJobSpeedSupported(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        return !ApiConstants.JOB_TYPE.SITE_RECOVERY.equals(jobType) &&
                !(ApiConstants.JOB_TYPE.REPLICATION.equals(jobType) && ApiConstants.HvType.AWS.equals(hvType));
    }

    public static String renderJobScheduleRetentionTypeText(JobScheduleConstants.ScheduleRetentionType type) {
        switch (type) {
            case WEEKLY:
                return Lang.get("service.rendering.WEEKLY");
            case MONTHLY:
                return Lang.get("service.rendering.MONTHLY");
            case YEARLY:
                return Lang.get("service.rendering.YEARLY");
            case PERIODIC:
                return Lang.get("service.rendering.PERIODIC");
            // RUN_AFTER_JOB is the one constant whose key, AFTER_JOB, differs from its enum name.
            case RUN_AFTER_JOB:
                return Lang.get("service.rendering.AFTER_JOB");
            default:
                throw new FeatureNotSupportedException("Unknown schedule retention type: " + type);
        }
    }

    /**
     * Without a custom keep type, a non-null lastSavepointKeep selects the text1 template with
     * that count. Otherwise customKeepType must be non-null, or the switch throws
     * NullPointerException.
     */
    public static String renderJobScheduleRetentionText(final Integer customKeepSavepointCount, final JobScheduleConstants.CustomKeepSavepointType customKeepType, Integer lastSavepointKeep) {
        if (customKeepType == null && lastSavepointKeep != null) {
            return Lang.get("service.rendering.schedule.retention.text1", new Object[]{ lastSavepointKeep });
        }
        switch (customKeepType) {
            case DAYS:
                // The count is unboxed for the singular check, so it must be non-null on every
                // unit branch. Example: 1 with DAYS gives the DAY word, and 3 gives DAYS.
                return Lang.get("service.rendering.schedule.retention.text", new Object[] {
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.DAY" : "service.rendering.DAYS")
                });
            case WEEKS:
                return Lang.get("service.rendering.schedule.retention.text", new Object[] {
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.WEEK" : "service.rendering.WEEKS")
                });
            case MONTHS:
                return Lang.get("service.rendering.schedule.retention.text", new Object[] {
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.MONTH" : "service.rendering.MONTHS")});
            case YEARS:
                return Lang.get("service.rendering.schedule.retention.text", new Object[] {
                        customKeepSavepointCount,
                        Lang.get(customKeepSavepointCount == 1 ? "service.rendering.YEAR" : "service.rendering.YEARS")
                });
            default:
                throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + customKeepType);
        }
    }

    /**
     * Reads state and full backup flag from the step and passes them to the overload below.
     */
    public static boolean isFailedWithFullBackup(JobExecutionStep jes) {
        return isFailedWithFullBackup(jes.getState(), jes.getFullBackup());
    }

    /**
     * True for a FAILED or STOPPED step that was a full backup. A null flag counts as not full,
     * and the null check runs first so the Boolean is never unboxed when null.
     */
    public static boolean isFailedWithFullBackup(JobExecutionStep.STATE state, Boolean fullBackup) {
        return (state == JobExecutionStep.STATE.FAILED || state == JobExecutionStep.STATE.STOPPED) && fullBackup != null && fullBackup;
    }
}
