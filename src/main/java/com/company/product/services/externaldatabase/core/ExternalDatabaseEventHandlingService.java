/*
 * Runs background tasks for the master tenant that depend on whether its database is embedded or
 * external. With an external database it queues a task every 3 seconds that, unless a reboot is in
 * progress, writes a product-alive update over the master connection through the integration for
 * the current database type. With the embedded database it queues two daily checks: one compares
 * the master H2 file length with a size limit, and one compares licensed workload usage with a
 * workload limit. Each check raises a warning alarm once and then removes its own task. The checks
 * use fixed schedule ids so later calls can find or remove them, and they save their last run time
 * in settings to use as the next schedule's reference time.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.event.DatabaseLoadOverLimitEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseSizeOverLimitEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.reboot.core.RebootService;
import com.company.product.services.reboot.core.dto.RebootStateHolder;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This service handle event of the external database.
 *
 */
@Service
public class ExternalDatabaseEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private RebootService rebootService;

    // Interval in seconds between product alive updates
    private static final int PRODUCT_ALIVE_UPDATE_RATE = 3;

    // Interval in days between database performance checks
    private static final int DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE = 1;

    // Interval in days between database size checks
    private static final int DATABASE_SIZE_CAPABILITY_CHECK_RATE = 1;

    // Schedule id of the periodic database performance check task
    private static final String SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID = "5013318645464844B3D726BFB75D4017";

    // Schedule id of the periodic database size check task
    private static final String SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID = "E8D839F4A7134B2D834DD1623DB55F87";

    // Max number of used workloads for the internal database before warning
    private static final int INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT = 100;

    // Limit for internal H2 database size
    private static final long DATABASE_SIZE_LIMIT = 2147483648L;


    @PostConstruct
    private void init() {
        // Runs after all autowired fields are injected, so alerter is set when this instance
        // registers its listeners with it.
        alerter.addListenersForInstance(this);
    }

    /**
     * In multitenancy mode nothing happens here. Otherwise initialize runs only for the master
     * tenant during startup, and any exception it throws goes back to the lifecycle caller.
     */
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Do nothing if multi tenancy is used
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        if (request.isMasterTenant() && request.isStartup()) {
            // Initialize External database service only once, on startup
            externalDatabaseService.initialize();
        }
    }

    public void tenantAfterEnable(TenantLifecycleRequest request) {

        // Looks up the configuration of the tenant being enabled. Only the master tenant acts
        // below, and its embedded flag selects exactly one of the two branches. For example, a
        // non-master tenant passes both ifs and nothing is queued.
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(request.getTid(), request.isMasterTenant());

        // In case we are using an external database DO involve the master tenant
        if (request.isMasterTenant() && !dc.isEmbedded()) {
            updateProductAlivePeriodically();
        }

        // In case we are using an internal database DO involve the master tenant
        if (request.isMasterTenant() && dc.isEmbedded()) {
            // Trigger performance and size check tasks
            try {
                // Failures while scheduling are reported to the alerter instead of failing the
                // enable callback.
                setupPeriodicDatabaseCapabilityCheck();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Queues the product-alive task used when the database is external; it is called only from
     * tenantAfterEnable.
     */
    private void updateProductAlivePeriodically() {
        // Periodically mark the product as alive
        String nameCheckAvailable = Lang.get("services.externaldatabase.update.product.alive.periodically.task");
        // The id is a new random UUID on each call, unlike the fixed ids of the capability checks,
        // so this schedule is never looked up or removed by id. The reference time is null and the
        // period is 3 seconds.
        Schedule scheduleCheckAvailable = Schedule.createPeriodical(UUID.randomUUID(), nameCheckAvailable, ScheduleConstants.EveryType.SECOND, PRODUCT_ALIVE_UPDATE_RATE, null)
                .beSilent()
                .runNow();

        taskExecutorService.queueUnique(nameCheckAvailable, BasicAccountInfo.createSystem(), scheduleCheckAvailable, (TaskClosure) (taskFactory) -> {

            try {
                // Do NOT update when rebooting
                RebootStateHolder state = rebootService.getRebootState();
                if (RebootStateHolder.STATE.REBOOTING.equals(state.getState())) {
                    // This return ends only the current run; the periodic schedule stays queued.
                    return;
                }

                DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
                // The integration is chosen from the located DatabaseTypeServiceIntegration
                // instances by the type in the current settings.
                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());

                // Use master database connection to perform product alive update
                DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);

                // Execute product alive update
                databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", (connection) -> {
                    // Enable auto commit
                    connection.setAutoCommit(true);
                    // Execute product alive update
                    integration.updateProductAlive(connection);
                });
            } catch (Throwable t) {
                // Any failure in one run, including one from the update callback, is only reported
                // to the alerter and does not escape the task.
                alerter.error(t);
            }
        });
    }

    /**
     * The size setup runs before the performance setup. Each catches its own Throwable, so a
     * failure in the first does not stop the second.
     */
    private void setupPeriodicDatabaseCapabilityCheck() {
        // Run size checks
        setupPeriodicDatabaseSizeCapabilityCheck();

        // Run performance check
        setupPeriodicDatabasePerformanceCapabilityCheck();
    }

    /**
     * Removes the size task when it is no longer needed. Otherwise it queues the task once, using
     * the fixed id, so repeated enable calls never add a second copy.
     */
    private void setupPeriodicDatabaseSizeCapabilityCheck() {

        try {
            // Skip if already notified or external database is used
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed() || alerter.exist(DatabaseSizeOverLimitEvent.class);
            if (skipNotification) {
                // removeTask is called even when no task with this id exists, for example on the
                // first start after the alarm was raised.
                removePeriodicDatabaseSizeCapabilityCheck();
                return;
            }

            // Check if task already exist or not
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
            // A schedule already registered under the fixed id means an earlier call queued it, so
            // nothing new is created.
            if (existingSchedule != null) {
                return; // already scheduled
            }

            String taskName = Lang.get("services.externaldatabase.task.check.database.size.periodically");

            // Retrieve last check date, used as reference time of the schedule (null if never checked)
            String lastCheckDate = settingsService.getValue("system.database.size.capability.checked");
            // The value stored by the task below is written with DateTime.toString, which is ISO
            // 8601 and is read back by DateTime.parse. If it was never stored, a null reference
            // time is passed to the schedule.
            DateTime referenceTime = lastCheckDate != null ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID, taskName, ScheduleConstants.EveryType.DAY, DATABASE_SIZE_CAPABILITY_CHECK_RATE, referenceTime)
                    .beSilent()
                    .runNow();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) (taskFactory) -> {
                try {
                    // Size check
                    boolean notifiedAlready = alerter.exist(DatabaseSizeOverLimitEvent.class);
                    // Once the alarm exists, the task removes itself on its next run instead of
                    // warning again.
                    if (notifiedAlready) {
                        removePeriodicDatabaseSizeCapabilityCheck();
                    } else {
                        runPeriodicDatabaseSizeCapabilityCheck();
                    }

                } catch (Exception e) {
                    alerter.error(e);
                } finally {
                    // Store last datetime check
                    try {
                        // This runs in finally, so the time is saved even when the check threw; it
                        // becomes the reference time after the next restart.
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        settingsService.setValue("system.database.size.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            // Failures from the setting lookup, date parsing or queuing are only reported to the
            // alerter.
            alerter.error(t);
        }
    }

    private void runPeriodicDatabaseSizeCapabilityCheck() {
        // The comparison is strict: a file length equal to the limit raises no alarm, and any
        // length greater than the limit raises a warning.
        if (getDatabaseSize() > DATABASE_SIZE_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseSizeOverLimitEvent());
        }
    }

    private void removePeriodicDatabaseSizeCapabilityCheck() {
        // Remove task, not more necessary
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_SIZE_CAPABILITY_CHECK_UUID);
    }

    /**
     * Works like the size setup, but with its own fixed id, settings key and
     * DatabaseLoadOverLimitEvent.
     */
    private void setupPeriodicDatabasePerformanceCapabilityCheck() {

        try {
            // Skip if already notified or external database is used
            boolean skipNotification = externalDatabaseService.isExternalDatabaseUsed() || alerter.exist(DatabaseLoadOverLimitEvent.class);
            // Removal is reached when an external database is in use or the load alarm was already
            // raised.
            if (skipNotification) {
                removePeriodicDatabasePerformanceCapabilityCheck();
                return;
            }

            // Check if task already exist or not
            Schedule existingSchedule = taskExecutorService.getTaskSchedule(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
            if (existingSchedule != null) {
                return; // already scheduled
            }

            String taskName = Lang.get("services.externaldatabase.task.check.database.performance.periodically");

            // Retrieve last check date, used as reference time of the schedule (null if never checked)
            String lastCheckDate = settingsService.getValue("system.database.performance.capability.checked");
            // A stored time becomes the reference time of the daily schedule; with none stored,
            // null is passed.
            DateTime referenceTime = lastCheckDate != null ? DateTime.parse(lastCheckDate) : null;
            Schedule scheduleCheck = Schedule.createPeriodical(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID, taskName, ScheduleConstants.EveryType.DAY, DATABASE_PERFORMANCE_CAPABILITY_CHECK_RATE, referenceTime)
                    .beSilent()
                    .runNow();

            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), scheduleCheck, (TaskClosure) (taskFactory) -> {
                try {
                    // Performance check
                    boolean notifiedAlready = alerter.exist(DatabaseLoadOverLimitEvent.class);
                    // With the alarm present the task removes itself; otherwise it runs the
                    // workload check.
                    if (notifiedAlready) {
                        removePeriodicDatabasePerformanceCapabilityCheck();
                    } else {
                        runPeriodicDatabasePerformanceCapabilityCheck();
                    }
                } catch (Exception e) {
                    alerter.error(e);
                } finally {
                    // Store last datetime check
                    try {
                        // Saved in finally, so a failed check still updates the stored time.
                        DateTime now = DatetimeUtils.getCurrentDatetime();
                        settingsService.setValue("system.database.performance.capability.checked", now.toString());
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void runPeriodicDatabasePerformanceCapabilityCheck() {
        // Reads the total used workloads from the licensing summary, requested with a null
        // argument.
        int totalUsedWorkloads = licensingService.getResourceUsageSummary(null).getTotalUsedWorkloads();
        // Strict comparison: 100 used workloads raise no alarm and 101 raise a warning.
        if (totalUsedWorkloads > INTERNAL_DATABASE_PROTECTED_WORKLOADS_LIMIT) {
            alerter.alarmWarning(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseLoadOverLimitEvent());
        }
    }

    private void removePeriodicDatabasePerformanceCapabilityCheck() {
        // Remove task, not more necessary
        taskExecutorService.removeTask(SCHEDULED_TASK_DATABASE_PERFORMANCE_CAPABILITY_CHECK_UUID);
    }

    private long getDatabaseSize() {
        // Use master database file for measure used space
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
        File masterDb = dc.getH2DatabaseFile();
        // A missing file counts as size 0, which can never exceed the limit, so no alarm is
        // raised.
        return masterDb.exists() ? masterDb.length() : 0;
    }
}
