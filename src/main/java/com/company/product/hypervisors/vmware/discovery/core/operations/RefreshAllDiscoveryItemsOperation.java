package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes every VMware discovery item in turn, and the items a stopped program or tenant left
 * in an intermediate status.
 */
@Component("VmwareRefreshAllDiscoveryItemsOperation")
public class RefreshAllDiscoveryItemsOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    /**
     * Each item is refreshed synchronously; items whose creation is pending or that are
     * inaccessible (when the request excludes them) are skipped. A failing item does not stop the
     * others; the first failure is rethrown once all were tried.
     */
    public void run(RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
        List<VmwareDiscoveryItem> items = gr.getAll(VmwareDiscoveryItem.class);
        VmwareDiscoveryServiceException firstFailure = null;
        for (VmwareDiscoveryItem di : items) {
            if (di.getStateInfo().getChangeStatus().createIsPending()
                    || (!request.isIncludeInaccessible() && di.getState() == Stateful.STATE.INACCESSIBLE)) {
                continue;
            }
            try {
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (VmwareDiscoveryServiceException e) {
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
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws VmwareDiscoveryServiceException {
        List<VmwareDiscoveryItem> items;
        try {
            items = gr.getMultipleByAttribute(VmwareDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.UPDATING);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
        for (VmwareDiscoveryItem di : items) {
            try {
                if (lockService.isLocked(di)) {
                    continue;
                }
                gr.write(() -> {
                    VmwareDiscoveryItem local = gr.reattach(di);
                    local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
                    gr.save(local);
                });
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest(reload(di));
                request.setAsync(false);
                refreshDiscoveryItemOperation.run(request);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
