/*
 * Hooks monitoring into the tenant lifecycle. On enable it queues a one-off task that starts the
 * collections and a silent periodic cleanup task, both under the tenant's system account, and
 * stores the cleanup schedule's UUID by tenant id. On disable it first stops every collection of
 * the tenant, then cancels the stored cleanup schedule. A disable without an earlier enable finds
 * no UUID and only stops the collections.
 */
package com.company.product.services.monitoring.metric.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Starts each tenant's monitoring data collections once the tenant is up and stops them when it
 * goes down; for each tenant a task removes collected data past its retention every
 * {@link #CLEANUP_HOURS} hours.
 */
@Service
public class MonitoringEventHandlingService implements TenantLifecycleAware {

    /**
     * Interval in hours of the cleanup schedule; at 6 it runs four times a day.
     */
    public static final int CLEANUP_HOURS = 6;

    @Autowired
    private MonitoringService monitoringService;

    @Autowired
    private MonitoringOperationManageService monitoringOperationManageService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Tenant id to cleanup schedule UUID; tenantDisable removes the entry, so a later disable
     * finds nothing to cancel.
     */
    private final java.util.Map<String, String> cleanupTasks = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        String tid = request.getTid();
        // A plain queued task with no schedule, so the collections are started once for each
        // enable.
        taskExecutorService.queue(Lang.get("monitoring.service.start.task"), BasicAccountInfo.createSystem(tid),
                (TaskClosure) factory -> monitoringService.startMonitoring());

        String name = Lang.get("monitoring.service.cleanup.task") + " " + tid;
        // A new random UUID on each enable identifies the schedule, and the map keeps it so this
        // exact schedule can be removed later.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, CLEANUP_HOURS, null).beSilent();
        cleanupTasks.put(tid, schedule.getUuid());
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(tid), schedule,
                (TaskClosure) factory -> monitoringService.cleanupData());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Collections are stopped first; the cleanup schedule is cancelled only after stopAll
        // returns.
        monitoringOperationManageService.stopAll(request.getTid());
        String uuid = cleanupTasks.remove(request.getTid());
        if (uuid != null) {
            taskExecutorService.removeTask(uuid);
        }
    }
}
