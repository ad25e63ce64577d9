package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Microsoft 365 discovery item in turn, and the items a stopped program or tenant
 * left in an intermediate status.
 */
@Component("Office365RefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private Office365DiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws Office365DiscoveryServiceException {
        List<Office365DiscoveryItem> items = gr.getAll(Office365DiscoveryItem.class);
        Office365DiscoveryServiceException firstFailure = null;
        for (Office365DiscoveryItem di : items) {
            try {
                refresh(request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di));
            } catch (Office365DiscoveryServiceException e) {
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
     * stop: their status is reset and they are refreshed again.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws Office365DiscoveryServiceException {
        Collection<Office365DiscoveryItem> items = discoveryItemService.getInIntermediateStatuses();
        for (Office365DiscoveryItem di : items) {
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

    private void refresh(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        request.setAsync(false);
        refreshDiscoveryItemOperation.run(request);
    }
}
