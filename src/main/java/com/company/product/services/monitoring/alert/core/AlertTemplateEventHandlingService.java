/*
 * Starts and stops two periodic background tasks for each tenant, following the tenant lifecycle.
 * When a tenant is enabled, a cleanup task and an alert-rule task are queued under that tenant's
 * system account, and their schedule uuids are kept in two maps keyed by tenant id. Disabling the
 * tenant takes those uuids out of the maps and removes the tasks. Both maps are concurrent because
 * enable and disable calls for different tenants may run at the same time.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateOperationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps each tenant's fired alerts bounded: every {@link #CLEANUP_HOURS} hours the dismissed
 * alerts older than {@link #RETENTION_DAYS} days are removed; with each collection period the
 * enabled alert templates' rules are evaluated and fired alerts recorded.
 */
@Service
public class AlertTemplateEventHandlingService implements TenantLifecycleAware {

    public static final int CLEANUP_HOURS = 6;
    public static final int RETENTION_DAYS = 30;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private VmwareAlertTemplateOperationService vmwareAlertTemplateOperationService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Tenant id to cleanup schedule uuid. Enabling a tenant again replaces its entry, so only the
     * newest uuid is removed on disable.
     */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    /**
     * Tenant id to rule-task schedule uuid, handled the same way as the cleanup map.
     */
    private final Map<String, String> ruleTasks = new ConcurrentHashMap<>();

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // The tenant id is part of the name, so queueUnique treats each tenant's task as its own.
        String name = Lang.get("monitoring.alert.cleanup.task") + " " + request.getTid();
        // Runs every CLEANUP_HOURS hours. A random uuid identifies this schedule so it can be
        // removed later.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, CLEANUP_HOURS, null).beSilent();
        tasks.put(request.getTid(), schedule.getUuid());
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(request.getTid()), schedule,
                (TaskClosure) factory -> removeOldAlerts());

        String rulesName = Lang.get("monitoring.alert.rules.task") + " " + request.getTid();
        // The rules are checked once per metric collection period, every COLLECTION_MINUTES
        // minutes.
        Schedule rules = Schedule.createPeriodical(UUID.randomUUID(), rulesName, ScheduleConstants.EveryType.MINUTE,
                MonitoringOperationManageService.COLLECTION_MINUTES, null).beSilent();
        ruleTasks.put(request.getTid(), rules.getUuid());
        taskExecutorService.queueUnique(rulesName, BasicAccountInfo.createSystem(request.getTid()), rules,
                (TaskClosure) factory -> vmwareAlertTemplateOperationService.processAlertTemplates());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Handles both maps the same way. A tenant that was never enabled has no entries, and
        // nothing is removed for it.
        for (Map<String, String> map : List.of(tasks, ruleTasks)) {
            String uuid = map.remove(request.getTid());
            if (uuid != null) {
                taskExecutorService.removeTask(uuid);
            }
        }
    }

    private void removeOldAlerts() throws Exception {
        // Example: if now is the 40th day, the limit is the 10th day. A dismissed alert triggered
        // on day 5 is removed, and one triggered on day 15 is kept.
        DateTime limit = DatetimeUtils.getCurrentDatetime().minusDays(RETENTION_DAYS);
        int removed = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // Only dismissed alerts qualify, so alerts still shown to users stay however old
                // they are.
                List<AlertHistory> old = gr.getMultipleByAttribute(AlertHistory.class, null, "dismissed", true);
                int count = 0;
                for (AlertHistory alert : old) {
                    // Alerts with no trigger time are never removed.
                    if (alert.getTriggered() != null && alert.getTriggered().isBefore(limit)) {
                        gr.remove(alert);
                        count++;
                    }
                }
                // The count is returned through the generic closure, so the cast is unchecked.
                return (T) Integer.valueOf(count);
            }
        });
        // Logs only when something was removed, so the periodic runs stay quiet otherwise.
        if (removed > 0) {
            alerter.l7info("monitoring.alert.cleanup.done", removed);
        }
    }
}
