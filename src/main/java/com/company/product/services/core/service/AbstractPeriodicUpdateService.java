/*
 * Schedules a task that fires every minute and, for each enabled local tenant including the
 * master, calls the subclass's runPeriodicDiscovery once a per-tenant period, read from a setting,
 * has passed since that tenant's last run. Each tenant's last-run time lives in
 * periodicUpdatesWaitTimer, which both the scheduled check and the conflict handler read. When
 * auto-update reports a schedule conflict, the handler sends a skip event for each tenant whose
 * discovery is due. setupPeriodicUpdates must run first, because until then configPropertyName is
 * null and hasNextRun reports nothing due.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.core.event.ProductUpdateSkipScheduledRefreshEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractPeriodicUpdateService implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier(value = "SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected AutoUpdateService autoUpdateService;

    private static final int DEFAULT_PERIOD = 1;
    /**
     * Time of the tenant's last discovery run. Null means it has never run or was switched off by
     * a negative period, and either way the next check starts a run at once.
     */
    protected final TenantLocal<LocalDateTime> periodicUpdatesWaitTimer = new TenantLocal<>();
    /**
     * Setting that holds the period in seconds. setupPeriodicUpdates sets it and every check reads
     * it again, so a changed setting takes effect on the next tick.
     */
    protected String configPropertyName;

    @Override
    public void handleAutoUpdateConflict(final Schedule target, final int minutesSpent, final HandleScheduleConflictCallback callback) {
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() {
                    // The tenant map was fetched before this closure runs, so the tenant may have
                    // been disabled in between.
                    final boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (isStillEnabled) {
                        if (hasNextRun()) {
                            callback.handle(new ProductUpdateSkipScheduledRefreshEvent(getActionName()));
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
    }

    protected abstract String getActionName();

    protected abstract void runPeriodicDiscovery() throws GenericServiceException;

    protected void setupPeriodicUpdates(final String taskName, final String propertyName) {
        this.configPropertyName = propertyName;
        // The schedule only sets how often the check runs, which is every DEFAULT_PERIOD minute.
        // The real period is enforced by the timer test below, so runs land on one-minute
        // boundaries.
        final Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, DEFAULT_PERIOD, null).beSilent();
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> runPeriodicDiscoveryInternal());
    }

    private void runPeriodicDiscoveryInternal() {
        // The whole round is skipped while auto-update is running, and no timer is touched, so
        // tenants that were due stay due for the next tick.
        if (autoUpdateService.isAutoUpdateRunning()) {
            return;
        }
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
        for (final String tid : tenants.keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    final boolean isStillEnabled = MultitenancyInfoService.isEnabled(tid);
                    if (!isStillEnabled) {
                        return;
                    }
                    Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
                    // Periods longer than an hour are rounded to whole hours
                    if (seconds > 3600) {
                        // Example: 5400 s is 1.5 h, Math.round gives 2, so the period becomes 7200
                        // s; 5000 s is about 1.39 h, which becomes 3600 s. hasNextRun does not
                        // apply this rounding.
                        seconds = Math.round(seconds / 3600f) * 3600;
                    }
                    if (seconds < 0) {
                        // Clearing the timer makes discovery run on the first tick after the
                        // period is set back to zero or more.
                        periodicUpdatesWaitTimer.set(null);
                    } else {
                        final LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
                        final LocalDateTime now = LocalDateTime.now();

                        // Example: with a period of 600 s and a last run at 10:00:00, a tick at
                        // 10:10:30 runs discovery. A tick at exactly 10:10:00 is not "before" and
                        // waits one more minute.
                        if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
                            // The time is stored before discovery runs, so a run that throws still
                            // counts and the next attempt waits a full period.
                            periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
                            runPeriodicDiscovery();
                        }
                    }
                }
            }.runAsSystemNoException(tid);
        }
        // Drops timer entries for tenants not in the map fetched at the start, so tenants that
        // have left it keep no stale times.
        periodicUpdatesWaitTimer.removeAllExcept(tenants.keySet());
    }

    /**
     * Applies the same due test as the scheduled check, in the current tenant context, but without
     * the hour rounding. Returns false before setup and whenever the period is negative.
     */
    private boolean hasNextRun() {
        if (configPropertyName == null) {
            return false;
        }

        final LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
        final LocalDateTime now = LocalDateTime.now();

        final Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
        return seconds >= 0 && (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now));
    }

}
