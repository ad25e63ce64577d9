/*
 * Refreshes a recorded Hyper-V path (a storage location of a host): opening a connection to its
 * host decides whether the path is NORMAL or INACCESSIBLE. The check, the update and the save all
 * run in one gr.writeAndReturn closure, and the saved path is returned as a Storage.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

/**
 * Checks a location (path) of a host again: it is NORMAL while its host answers, INACCESSIBLE
 * otherwise. Returns the stored, refreshed storage.
 */
@Component("HypervRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractHypervDiscoveryOperation {

    /**
     * Returns the saved path; any failure other than a connection error is wrapped in
     * HypervDiscoveryServiceException.
     */
    public Storage run(final Storage storage) throws HypervDiscoveryServiceException {
        // Other storage types are refused before any database access.
        if (!(storage instanceof Path)) {
            throw new HypervDiscoveryServiceException("not a Hyper-V storage: " + storage);
        }
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Path path = gr.reattach((Path) storage);
                    HypervHost host = path.getHost();
                    Hierarchical.CONDITION condition;
                    // The connection is only a reachability probe: nothing is read from it, and it
                    // closes at once.
                    try (HypervService service = connect(host)) {
                        condition = Hierarchical.CONDITION.NORMAL;
                    } catch (Exception e) {
                        alerter.error(e);
                        condition = Hierarchical.CONDITION.INACCESSIBLE;
                    }
                    path.setCondition(condition);
                    // The updated time is set for both outcomes, so it shows when the path was
                    // last checked.
                    path.setUpdated(DatetimeUtils.getCurrentDatetime());
                    return (T) gr.save(path);
                }
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
