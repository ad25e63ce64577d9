package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Nutanix discovery item in turn, and the items a stopped program or
 * tenant left in an intermediate status.
 */
@Component("NutanixRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private NutanixDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        List<NutanixDiscoveryItem> items = gr.getAll(NutanixDiscoveryItem.class);
        NutanixDiscoveryServiceException firstFailure = null;
        for (NutanixDiscoveryItem di : items) {
            try {
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (NutanixDiscoveryServiceException e) {
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    /**
     * Items still marked as being refreshed while no refresh holds their lock were orphaned by a
     * stop: their status is reset and they are refreshed again. Items locked by a running refresh
     * are left alone.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws NutanixDiscoveryServiceException {
        List<NutanixDiscoveryItem> items = discoveryItemService.getInIntermediateStatuses();
        for (NutanixDiscoveryItem di : items) {
            if (lockService.isLocked(di)) {
                continue;
            }
            try {
                discoveryItemService.setStatus(di, StateInfo.STATUS.NONE);
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(gr.reattach(di));
                request.setSkipOnLockFail(true);
                request.setAsync(false);
                refreshDiscoveryItemOperation.run(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
