package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every physical machine discovery item in turn, and the items a stopped program or
 * tenant left in an intermediate status.
 */
@Component("PhysicalRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private PhysicalDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
        List<PhysicalDiscoveryItem> items = gr.getAll(PhysicalDiscoveryItem.class);
        PhysicalDiscoveryServiceException firstFailure = null;
        for (PhysicalDiscoveryItem di : items) {
            try {
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (PhysicalDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
        List<PhysicalDiscoveryItem> items = discoveryItemService.getInIntermediateStatuses();
        for (PhysicalDiscoveryItem di : items) {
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
