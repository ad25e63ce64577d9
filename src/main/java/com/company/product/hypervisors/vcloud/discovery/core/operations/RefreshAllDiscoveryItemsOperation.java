/*
 * Runs RefreshDiscoveryItemOperation over several items, synchronously and one after the other.
 * run walks every stored item except those whose create is pending and copies the shared request
 * settings into a per-item request. It keeps going after a failure and rethrows the first failure
 * at the end. refreshOrphanedDiscoveryItems finds items left in status UPDATING, skips any whose
 * lock is still held, resets the rest to NONE, refreshes them again and only logs failures.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every Cloud Director discovery item in turn, and the items a stopped program or
 * tenant left in an intermediate status.
 */
@Component("VcloudRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    public void run(RefreshAllDiscoveryItemsRequest request) throws VcloudDiscoveryServiceException {
        // Only the first failure is kept for rethrowing, and every failure is logged; for items A,
        // B and C where B and C fail, all three are tried and B's exception is thrown.
        VcloudDiscoveryServiceException firstFailure = null;
        for (VcloudDiscoveryItem di : gr.getAll(VcloudDiscoveryItem.class)) {
            // An item whose create is still pending is skipped by this loop.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                continue;
            }
            try {
                // copyTo carries the settings of the all-items request over to the per-item
                // request before the item is set.
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                // Each item is refreshed synchronously, in turn.
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (VcloudDiscoveryServiceException e) {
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
     * Items still marked UPDATING while no refresh holds their lock were orphaned by a stop: their
     * status is reset and they are refreshed again.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VcloudDiscoveryServiceException {
        List<VcloudDiscoveryItem> items;
        try {
            // A lookup error is wrapped in the service exception, and no item is refreshed.
            items = gr.getMultipleByAttribute(VcloudDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.UPDATING);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
        for (VcloudDiscoveryItem di : items) {
            try {
                // A held lock means a refresh of the item is still running, so the item is not
                // orphaned.
                if (lockService.isLocked(di)) {
                    continue;
                }
                gr.write(() -> {
                    VcloudDiscoveryItem local = gr.reattach(di);
                    // The status is cleared in its own write first; doRefresh sets UPDATING again
                    // once it holds the lock.
                    local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
                    gr.save(local);
                });
                // The item is reattached afresh, so the request carries it with the reset status.
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(gr.reattach(di));
                request.setAsync(false);
                refreshDiscoveryItemOperation.run(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
