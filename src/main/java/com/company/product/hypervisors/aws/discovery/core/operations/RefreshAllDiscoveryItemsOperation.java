package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every AWS discovery item in turn, and the items a stopped program or tenant left
 * in an intermediate status.
 */
@Component("AwsRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractAwsDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private AwsDiscoveryItemService discoveryItemService;

    /**
     * Each item is refreshed synchronously with the request's settings. A failing item does not
     * stop the others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws AwsDiscoveryServiceException {
        List<AwsDiscoveryItem> items = gr.getAll(AwsDiscoveryItem.class);
        AwsDiscoveryServiceException firstFailure = null;
        for (AwsDiscoveryItem di : items) {
            try {
                refresh(request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di));
            } catch (AwsDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws AwsDiscoveryServiceException {
        List<AwsDiscoveryItem> items;
        try {
            items = discoveryItemService.getInIntermediateStatuses();
        } catch (Exception e) {
            throw new AwsDiscoveryServiceException(e);
        }
        for (AwsDiscoveryItem di : items) {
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

    private void refresh(RefreshDiscoveryItemRequest request) throws AwsDiscoveryServiceException {
        request.setAsync(false);
        refreshDiscoveryItemOperation.run(request);
    }
}
