/*
 * Schedules the periodic sending of the product usage bundle when a tenant is enabled. Only the
 * master tenant's enable event queues the task; other tenants' events are ignored. The task calls
 * ProductUsageService.sendProductUsageBundle(false), which checks on each run whether collection
 * is allowed, so that check is not made here.
 */
package com.company.product.services.productusage.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends the product usage bundle every 30 days for the master tenant (when data collection is
 * allowed, see ProductUsageService).
 */
@Service("productUsageEventHandlingService")
public class ProductUsageEventHandlingService implements TenantLifecycleAware {

    /**
     * Period of the send schedule, passed as the count of the DAY schedule built in
     * tenantAfterEnable.
     */
    static final int SEND_EVERY_DAYS = 30;

    @Autowired
    private ProductUsageService productUsageService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            return;
        }
        // The localised name is both the schedule's name and the key given to queueUnique.
        String taskName = Lang.get("services.product.usage.task.send");
        Schedule schedule = Schedule.createPeriodical(taskName, ScheduleConstants.EveryType.DAY, SEND_EVERY_DAYS).beSilent();
        // The task runs as the master system account. Passing false marks each scheduled bundle as
        // a regular one, not the uninstall bundle.
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule,
                (TaskClosure) factory -> productUsageService.sendProductUsageBundle(false));
    }
}
