package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Hyper-V discovery item in turn, and the items a stopped program or
 * tenant left in an intermediate status.
 */
@Component("HypervRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private HypervDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {
        List<HypervDiscoveryItem> items = gr.getAll(HypervDiscoveryItem.class);
        HypervDiscoveryServiceException firstFailure = null;
        for (HypervDiscoveryItem di : items) {
            try {
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (HypervDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervDiscoveryServiceException {
        List<HypervDiscoveryItem> items = discoveryItemService.getInIntermediateStatuses();
        for (HypervDiscoveryItem di : items) {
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
