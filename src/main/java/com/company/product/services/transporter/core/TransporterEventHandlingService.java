package com.company.product.services.transporter.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Transporter side of the tenant life cycle: after a tenant is enabled, its transporters left in an
 * intermediate status (e.g. UPDATING when the server stopped during a discovery) are discovered
 * again, so their status comes back from the transporter itself.
 */
@Service("transporterEventHandlingService")
public class TransporterEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        // Queued as the tenant's system account; the discovery runs host by host in the task.
        taskExecutorService.queue(Lang.get("services.transporter.discovery.task", request.getName()),
                BasicAccountInfo.createSystem(request.getTid()), factory -> {
                    DiscoverAllTransporterRequest discoverRequest = DiscoverAllTransporterRequest.buildSyncIgnoreLocks()
                            .setDiscoverOnlyInIntermediateStatuses(true);
                    discoverRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                    try {
                        discoverAllTransportersOperation.run(discoverRequest);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
    }
}
