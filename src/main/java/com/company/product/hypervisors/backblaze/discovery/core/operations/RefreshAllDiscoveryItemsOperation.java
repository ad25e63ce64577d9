package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeDiscoveryItemService;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Backblaze B2 discovery item in turn, and the items a stopped program or tenant left
 * in an intermediate status.
 */
@Component("BackblazeRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractBackblazeDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private BackblazeDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws BackblazeDiscoveryServiceException {
        List<BackblazeDiscoveryItem> items = gr.getAll(BackblazeDiscoveryItem.class);
        BackblazeDiscoveryServiceException firstFailure = null;
        for (BackblazeDiscoveryItem di : items) {
            try {
                refresh(request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di));
            } catch (BackblazeDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws BackblazeDiscoveryServiceException {
        List<BackblazeDiscoveryItem> items;
        try {
            items = discoveryItemService.getInIntermediateStatuses();
        } catch (Exception e) {
            throw new BackblazeDiscoveryServiceException(e);
        }
        for (BackblazeDiscoveryItem di : items) {
            if (lockService.isLocked(di)) {
                continue;
            }
            try {
                discoveryItemService.setStatus(di, BackblazeStateInfo.STATUS.NONE);
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(reload(di));
                request.setSkipOnLockFail(true);
                refresh(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    private void refresh(RefreshDiscoveryItemRequest request) throws BackblazeDiscoveryServiceException {
        request.setAsync(false);
        refreshDiscoveryItemOperation.run(request);
    }
}
