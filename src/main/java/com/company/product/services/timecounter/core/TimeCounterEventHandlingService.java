/*
 * Registers two repeating background jobs for the time counter, only when the master tenant is
 * enabled. During enable it queues a job every 30 seconds that calls addElapsedTime, and during
 * the after-enable phase it queues a job every 30 minutes that calls runPeriodicCheck. Both jobs
 * run under the master system account with silent schedules, and each is queued through
 * queueUnique using its localized task name.
 */
package com.company.product.services.timecounter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeCounterEventHandlingService implements TenantLifecycleAware
{

    @Autowired
    private TimeCounterService timeCounterService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception
    {
        // Non-master tenants skip this, so only one elapsed-time job exists, owned by the master.
        if (request.isMasterTenant()) {
            //periodically add elapsed time to the time counter
            String taskName = Lang.get(
                    "services.time.counter.task.add.elapsed.time");
            // A fresh UUID identifies the schedule, and the localized name both labels the
            // schedule and serves as the first argument to queueUnique.
            Schedule scheduleAddTime = Schedule.createPeriodical(UUID.randomUUID(), taskName,
                    ScheduleConstants.EveryType.SECOND, 30, null)
                            .beSilent();

            taskExecutorService.queueUnique(taskName,
                    BasicAccountInfo.createMasterSystem(), scheduleAddTime,
                    (TaskClosure) factory -> timeCounterService.addElapsedTime());

        }
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request)
    {
        // Like the elapsed-time job, this check is scheduled only for the master tenant.
        if (request.isMasterTenant()) {
            String taskName = Lang.get(
                    "services.time.counter.task.periodic");
            // Repeats every 30 minutes, much less often than the 30-second elapsed-time job.
            Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName,
                    ScheduleConstants.EveryType.MINUTE, 30, null).beSilent();

            taskExecutorService.queueUnique(taskName,
                    BasicAccountInfo.createMasterSystem(), schedule,
                    (TaskClosure) factory -> timeCounterService.runPeriodicCheck());

        }
    }

}
