/*
 * Schedules hypervisor inventory refreshes and queues orphan cleanup as tenants come up. Enabling
 * the master tenant sets up periodic updates, and each periodic run asks for an asynchronous
 * refresh of all hypervisors. After a normal tenant is enabled, a task running as that tenant's
 * system account queues a second task that refreshes orphaned discovery items.
 */
package com.company.product.services.hypervisor.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.service.AbstractPeriodicUpdateService;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.hypervisor.core.call.RefreshAllRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervisorDiscoveryPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant sets up the periodic updates; other tenants skip this step.
        if (request.isMasterTenant()) {
            setupPeriodicUpdates(Lang.get("services.inventory.task.periodic.updates"),
                    "system.discovery.frequency");
        }
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        if (request.isNormalTenant()) {
            String name = Lang.get("services.inventory.task.start.orphans");
            // The enable call itself only queues work, so the orphan handling runs later inside
            // the task executor rather than during enabling.
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(request.getTid()), factory -> {
                handleTenantAfterStartup(request);
            });
        }
    }

    @Override
    protected void runPeriodicDiscovery() throws GenericServiceException {
        // Skip the refresh instead of waiting when the lock is already held
        RefreshAllRequest request = new RefreshAllRequest().setAsync(true).setSkipOnLockFail(true);
        // With the lock-skip flag set, a run that finds the lock already held skips this refresh.
        hypervisorDiscoveryService.refreshAll(request);
    }

    @Override
    protected String getActionName() {
        return Lang.get("autoupdate.scheduled.inventory.auto.refresh.action.name");
    }

    /**
     * Queues a second task, again as the tenant's system account, whose name carries the tenant
     * id.
     */
    private void handleTenantAfterStartup(final TenantLifecycleRequest request) {
        taskExecutorService.queue(Lang.get("services.inventory.task.start.orphan", request.getTid()),
                BasicAccountInfo.createSystem(request.getTid()), factory -> {
                    // The lifecycle request's reason is passed on to the orphan refresh.
                    hypervisorDiscoveryService.refreshOrphanedDiscoveryItems(request.getReason());
                });
    }
}
