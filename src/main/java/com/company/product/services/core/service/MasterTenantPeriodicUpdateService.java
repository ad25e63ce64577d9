/*
 * Runs periodic discovery only in the master tenant. When the master tenant is enabled, it queues
 * a one-minute task named by a localized description and driven by the frequency setting. Each
 * tick runs the due check once as system, with no per-tenant loop and no check for a running
 * auto-update. Discovery failures go to the alerter. The setup is redeclared so the queued closure
 * calls this class's own private runPeriodicDiscoveryInternal, because the parent's version is
 * private.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class MasterTenantPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    @Autowired
    @Qualifier(value = "AlerterMain")
    protected Alerter alerter;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        // Enable events for other tenants are ignored, so the task is queued only for the master
        // tenant.
        if (request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get(getKeyDescription()), getKeyFreq());
        }
    }

    @Override
    protected void setupPeriodicUpdates(final String taskName, final String propertyName) {
        this.configPropertyName = propertyName;
        // The literal 1 matches the parent's private DEFAULT_PERIOD, so the check also runs every
        // minute.
        final Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> runPeriodicDiscoveryInternal());
    }

    protected abstract String getKeyDescription();

    protected abstract String getKeyFreq();

    /**
     * Reads and writes the timer in whatever tenant context runAsSystemNoException sets up without
     * a tenant id, and never prunes entries.
     */
    private void runPeriodicDiscoveryInternal() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
                // Periods longer than an hour are rounded to whole hours
                if (seconds > 3600) {
                    // Example: 9000 s is 2.5 h, Math.round gives 3, so the period becomes 10800 s.
                    seconds = Math.round(seconds / 3600f) * 3600;
                }
                if (seconds < 0) {
                    periodicUpdatesWaitTimer.set(null);
                } else {
                    final LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
                    final LocalDateTime now = LocalDateTime.now();

                    if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
                        // The time is stored before the call, so a discovery that fails and is
                        // alerted below still waits a full period before retrying.
                        periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
                        try {
                            runPeriodicDiscovery();
                        } catch (final GenericServiceException e) {
                            // Only GenericServiceException is caught here. Other runtime
                            // exceptions leave the closure.
                            alerter.error(e);
                        }
                    }
                }
            }
        }.runAsSystemNoException();
    }
}
