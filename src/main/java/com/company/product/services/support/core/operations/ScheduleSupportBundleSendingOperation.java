/*
 * Keeps one recurring task that builds support bundles on a daily schedule read from the settings,
 * and assembles each bundle from further settings when the task fires. startScheduling, which
 * updateScheduling simply calls, reads the schedule setting and removes the task when the setting
 * is blank. Otherwise it queues a daily schedule whose closure calls
 * generateAutomaticSendSupportBundles. Every task call passes the same fixed key, so
 * stopScheduling and getSchedule act on whatever startScheduling queued. The task reads the
 * schedule setting again on each run, so a blank value stops bundle creation even before the task
 * is removed.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundle.COLLECT_SUPPORT_OPTION;
import com.company.product.services.support.core.SupportService;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.CreateSupportBundleRequest.DATABASE_COLLECTION_TARGET;
import com.company.product.services.support.core.call.CreateSupportBundleRequest.LOG_COLLECTION_TARGET;
import com.company.product.services.support.core.call.CreateSupportBundleRequest.REPOSITORY_METADATA_COLLECTION_TARGET;
import com.company.product.services.support.core.call.CreateSupportBundleRequest.SUBSYSTEM_COLLECTION_TARGET;
import com.company.product.services.support.core.call.CreateSupportBundleRequest.SYSTEM_INFO_COLLECTION_TARGET;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/*
 * Schedules automatic generation of support bundles.
 */
@Component
public class ScheduleSupportBundleSendingOperation {
    /**
     * Supplies the schedule string read when scheduling and the bundle options read each time the
     * task runs.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SupportService supportService;

    /**
     * Fixed key under which the task and its schedule are looked up, compared, queued and removed;
     * every task call in this class passes it, so they all refer to the same task.
     */
    private static final String SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID = "EFE80F2B39694299977E70E079A5510C";

    /**
     * Can be called repeatedly: an unchanged schedule leaves the queued task alone, a changed one
     * is queued again under the same key, and a blank one removes the task. Any failure, including
     * a parse error, surfaces as SupportBundleServiceException.
     */
    public void startScheduling() throws SupportBundleServiceException {
        try {
            String value = settingsService.getValue("system.send.support.bundles.schedule");
            // System account handed to queueUnique together with the schedule.
            BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
            String scheduleUuid = SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID;
            String scheduleStr = value;
            // A null or empty setting switches the feature off: the existing task, if one is
            // found, is removed and a warning is logged before returning.
            if (scheduleStr == null || scheduleStr.isEmpty()) {
                Schedule existingSchedule = taskExecutorService.getTaskSchedule(scheduleUuid);
                if (existingSchedule != null) {
                    taskExecutorService.removeTask(scheduleUuid);
                }
                alerter.l7warn("services.support.cannot.parse.schedule");
                return;
            }
            // Only the start time, timezone, "on" value and interval are taken from the parsed
            // string; the name and key are replaced by the fixed ones below.
            Schedule parsedSchedule = ScheduleUtils.fromDailyScheduleString(scheduleStr);
            // The interval falls back to 1 when the parsed schedule has none.
            Schedule newSchedule = Schedule.createDaily(scheduleUuid,
                                                        Lang.get("services.support.schedule.name"),
                                                        parsedSchedule.getStartTime(),
                                                        null,
                                                        parsedSchedule.resolveTimezone(),
                                                        parsedSchedule.getOn(),
                                                        null,
                                                        null,
                                                        (parsedSchedule.getEvery() == null) ? 1 : parsedSchedule.getEvery());
            alerter.l7info("services.support.schedule.information", newSchedule.toString());
            // Comparing against the queued schedule avoids queueing again when nothing changed;
            // when no task exists, getTaskSchedule gives null, equals is false and the task is
            // queued.
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(scheduleUuid);
            if (newSchedule.equals(existingSchedule)) {
                alerter.l7info("services.support.same.schedule");
                return;
            }

            // The closure captures this instance, so each run uses the fields injected here; it
            // ignores its factory argument.
            taskExecutorService.queueUnique(newSchedule.getName(),
                                            accountInfo,
                                            newSchedule,
                                            (TaskClosure) factory -> {
                                                this.generateAutomaticSendSupportBundles();
                                            });
        } catch (Throwable t) {
            // Wrapping every Throwable means callers only ever see SupportBundleServiceException,
            // whatever failed inside.
            throw new SupportBundleServiceException(t);
        }
    }

    /**
     * Same as startScheduling; its equality check makes an update with unchanged settings do
     * nothing beyond logging.
     */
    public void updateScheduling() throws SupportBundleServiceException {
        this.startScheduling();
    }

    /**
     * Removes the task by the fixed key without first checking that one exists, unlike the
     * blank-setting branch in startScheduling.
     */
    public void stopScheduling() {
        taskExecutorService.removeTask(SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID);
    }

    /**
     * Runs on each scheduled firing. Failures are only logged, both the inner
     * SupportServiceException and any outer Throwable, so a failed run never propagates out of the
     * task.
     */
    private void generateAutomaticSendSupportBundles() {
        try {
            // read all settings with one call
            List<String> values = settingsService.getValues("system.send.support.bundles.schedule",
                                                            "system.send.support.bundles.contact.email",
                                                            "system.send.support.bundles.all.tenant.logs",
                                                            "system.send.support.bundles.main.database",
                                                            "system.send.support.bundles.tenant.databases");
            // Values come back in the order of the keys above. A null or empty schedule means the
            // feature was turned off after the task was queued.
            if (values.get(0) == null || values.get(0).isEmpty()) {
                // feature disabled
                return;
            }

            String contactEmail = values.get(1);
            // Boolean.parseBoolean yields false for null or for any text other than "true" in any
            // case, so a missing option leaves that part out.
            boolean includeAllTenantLogs = Boolean.parseBoolean(values.get(2));
            boolean includeMainDatabase = Boolean.parseBoolean(values.get(3));
            boolean includeTenantDatabases = Boolean.parseBoolean(values.get(4));

            LOG_COLLECTION_TARGET logCollectionTarget;
            // Collecting the logs of all tenants is allowed only from the master tenant; elsewhere
            // the FeatureNotSupportedException is caught by the outer handler and logged, and no
            // bundle is created for that run.
            if (includeAllTenantLogs) {
                if (!MultitenancyInfoService.isMasterTenant()) {
                    throw new FeatureNotSupportedException();
                }
                logCollectionTarget = LOG_COLLECTION_TARGET.ALL_TENANTS;
            } else {
                logCollectionTarget = LOG_COLLECTION_TARGET.CURRENT_TENANT;
            }

            DATABASE_COLLECTION_TARGET databaseCollectionTarget;
            // Tenant databases take precedence over the main database: with both options true the
            // target is ALL_TENANTS, with only the main option CURRENT_TENANT, with neither NONE.
            // The same master-tenant rule as for logs applies.
            if (includeTenantDatabases) {
                if (!MultitenancyInfoService.isMasterTenant()) {
                    throw new FeatureNotSupportedException();
                }
                databaseCollectionTarget = DATABASE_COLLECTION_TARGET.ALL_TENANTS;
            } else if (includeMainDatabase) {
                databaseCollectionTarget = DATABASE_COLLECTION_TARGET.CURRENT_TENANT;
            } else {
                databaseCollectionTarget = DATABASE_COLLECTION_TARGET.NONE;
            }

            // The subsystem scope follows the current tenant alone, with no setting involved.
            SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget;
            if (MultitenancyInfoService.isMasterTenant()) {
                subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.ALL_TENANTS;
            } else {
                subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.CURRENT_TENANT;
            }

            SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget;
            // System information depends on the current user belonging to the master tenant,
            // checked through the authentication service rather than the tenant check used above.
            if (AuthenticationInfoService.isCurrentUserMasterTenant()) {
                systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.ALL;
            } else {
                systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.NONE;
            }

            // No target email is set because USER_SCHEDULED bundles go to the call-home server
            // when sent, not by email; the contact email becomes the reply address. Repository
            // metadata is never collected, and the request is asynchronous.
            CreateSupportBundleRequest request = (CreateSupportBundleRequest) new CreateSupportBundleRequest().setTargetEmail(null)
                                                                                 .setBackEmail(contactEmail)
                                                                                 .setDescription(Lang.getEnglish("services.support.send.support.bundles.on.schedule.description"))
                                                                                 .setLogCollectionTarget(logCollectionTarget)
                                                                                 .setDatabaseCollectionTarget(databaseCollectionTarget)
                                                                                 .setRepositoryMetadataCollectionTarget(REPOSITORY_METADATA_COLLECTION_TARGET.NONE)
                                                                                 .setSystemInfoCollectionTarget(systemInfoCollectionTarget)
                                                                                 .setSubsystemCollectionTarget(subsystemCollectionTarget)
                                                                                 .setCollectSupportOption(COLLECT_SUPPORT_OPTION.ALL)
                                                                                 .setTarget(SupportBundle.TARGET.USER_SCHEDULED)
                                                                                 .setAsync(true);

            try {
                supportService.create(request);
            } catch (SupportServiceException e) {
                alerter.error(e);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns the schedule queued under the fixed key, or null when the task was never queued or
     * has been removed.
     */
    public Schedule getSchedule() {
        return taskExecutorService.getTaskSchedule(SCHEDULED_AUTO_SEND_SUPPORT_BUNDLES_UUID);
    }
}
