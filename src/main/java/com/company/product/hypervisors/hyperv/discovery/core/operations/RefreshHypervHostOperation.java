/*
 * Refreshes one recorded host: it reconnects to the host and rediscovers it under the item and
 * cluster it already has. When the host cannot be reached, the host is marked INACCESSIBLE
 * instead. Its VMs are not touched.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.services.HypervService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads one host again; a host that cannot be reached is marked INACCESSIBLE.
 */
@Component("HypervRefreshHypervHostOperation")
public class RefreshHypervHostOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private HostService hostService;

    /**
     * A connection or discovery failure is logged, not thrown; only a failure outside that
     * handling reaches the caller.
     */
    public void run(final RefreshHypervHostRequest request) throws HypervDiscoveryServiceException {
        try {
            // The reattach, the discovery and the INACCESSIBLE mark all run inside one gr.write
            // closure.
            gr.write(() -> {
                HypervHost host = gr.reattach(request.getHypervHost());
                HypervDiscoveryItem di = host.getDiscoveryItem();
                try (HypervService service = connect(host)) {
                    // Uses the host's stored cluster and the current time, so this host keeps its
                    // place under its item and cluster.
                    hostService.discover(di, host.getCluster(), service, DatetimeUtils.getCurrentDatetime());
                } catch (Exception e) {
                    alerter.error(e);
                    // The host is kept, only its condition and updated time change.
                    host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                    host.setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(host);
                }
            });
        } catch (Throwable t) {
            // Reached only by failures outside the inner catch, such as the reattach or any Error.
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
