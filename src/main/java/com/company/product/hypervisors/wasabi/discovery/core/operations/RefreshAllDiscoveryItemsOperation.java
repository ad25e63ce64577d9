package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Wasabi discovery item in turn, and the items a stopped program or tenant left
 * in an intermediate status.
 */
@Component("WasabiRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private WasabiDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws WasabiDiscoveryServiceException {
        List<WasabiDiscoveryItem> items = gr.getAll(WasabiDiscoveryItem.class);
        WasabiDiscoveryServiceException firstFailure = null;
        for (WasabiDiscoveryItem di : items) {
            try {
                refresh(request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di));
            } catch (WasabiDiscoveryServiceException e) {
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
     * stop (start-up, tenant switch, import): their status is reset and they are refreshed again.
     * Items locked by a running refresh are left alone.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws WasabiDiscoveryServiceException {
        List<WasabiDiscoveryItem> items;
        try {
            items = discoveryItemService.getInIntermediateStatuses();
        } catch (Exception e) {
            throw new WasabiDiscoveryServiceException(e);
        }
        for (WasabiDiscoveryItem di : items) {
            if (lockService.isLocked(di)) {
                continue;
            }
            try {
                discoveryItemService.setStatus(di, StateInfo.STATUS.NONE);
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di));
                request.setSkipOnLockFail(true);
                refresh(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    private void refresh(RefreshDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        request.setAsync(false);
        refreshDiscoveryItemOperation.run(request);
    }
}
