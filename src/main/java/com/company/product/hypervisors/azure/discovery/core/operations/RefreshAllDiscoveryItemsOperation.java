package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Azure discovery item in turn, and the items a stopped program or tenant left
 * in an intermediate status.
 */
@Component("AzureRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAzureDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private AzureDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws AzureDiscoveryServiceException {
        List<AzureDiscoveryItem> items = gr.getAll(AzureDiscoveryItem.class);
        AzureDiscoveryServiceException firstFailure = null;
        for (AzureDiscoveryItem di : items) {
            try {
                refresh(request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di));
            } catch (AzureDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AzureDiscoveryServiceException {
        List<AzureDiscoveryItem> items;
        try {
            items = discoveryItemService.getInIntermediateStatuses();
        } catch (Exception e) {
            throw new AzureDiscoveryServiceException(e);
        }
        for (AzureDiscoveryItem di : items) {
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

    private void refresh(RefreshDiscoveryItemRequest request) throws AzureDiscoveryServiceException {
        request.setAsync(false);
        refreshDiscoveryItemOperation.run(request);
    }
}
