/*
 * Creates and edits stored VmwareDiscoveryItem records and undoes their pending changes; none of
 * these methods contacts the host, which is left to a later refresh. create fills in defaults and
 * saves a new item. update copies the non-empty request fields onto the stored item. rollback
 * either hands a not-yet-created item to RemoveDiscoveryItemOperation or restores the values an
 * edit replaced. Whether an edit takes effect at once depends on the item's change status and on
 * areCriticalChanges.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back VMware discovery items (vCenters and ESXi hosts). A new item waits
 * in CREATE_PENDING until its first refresh; a critical edit (address, credentials) waits in
 * CHANGE_PENDING.
 */
@Component("VmwareManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public VmwareDiscoveryItem create(CreateVmwareDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // An empty or missing name falls back to the host, a missing port to 443 and a missing
        // type to VC. For example, host "h1" with no name and no port gives name "h1" and port
        // 443.
        VmwareDiscoveryItem di = new VmwareDiscoveryItem()
                .setName(request.getName() == null || request.getName().isEmpty() ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort() == null ? 443 : request.getPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setType(request.getType() == null ? VmwareDiscoveryItem.TYPE.VC : request.getType())
                .setProxyTransporterVid(request.getProxyTransporterVid())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setEsx5plusIsManagedByVcAlarmShown(false)
                .setLicenseEditions(java.util.Collections.emptyList())
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    public VmwareDiscoveryItem update(UpdateVmwareDiscoveryItemRequest request) throws Exception {
        // A one-element array carries the saved item out of the lambda, because a lambda can only
        // capture effectively final locals.
        VmwareDiscoveryItem[] result = new VmwareDiscoveryItem[1];
        gr.write(() -> {
            VmwareDiscoveryItem di = reload(request.getDiscoveryItem());
            // Null or empty text fields keep the stored value, so a blank password in the request
            // leaves the old password in place; the port is kept only when it is null.
            if (request.getName() != null && !request.getName().isEmpty()) {
                di.setName(request.getName());
            }
            if (request.getHost() != null && !request.getHost().isEmpty()) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            if (request.getUsername() != null && !request.getUsername().isEmpty()) {
                di.setUsername(request.getUsername());
            }
            if (request.getPassword() != null && !request.getPassword().isEmpty()) {
                di.setPassword(request.getPassword());
            }
            if (request.getProxyTransporterVid() != null) {
                // For the proxy transporter, an empty string clears the value and null keeps it.
                di.setProxyTransporterVid(request.getProxyTransporterVid().isEmpty() ? null : request.getProxyTransporterVid());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            // While a create is pending, edits are saved as they are, with no change status and no
            // apply; the first successful refresh sets the status to NONE and applies the edits.
            // Otherwise critical changes wait in CHANGE_PENDING for a refresh, and other changes
            // are applied at once.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            result[0] = gr.saveAndFlush(di);
        });
        return result[0];
    }

    /**
     * Undoes a pending create (the item is removed) or a pending edit (the previous values come
     * back).
     */
    public void rollback(VmwareDiscoveryItem di) throws Exception {
        // A stored null means the item was already removed, so there is nothing to undo.
        VmwareDiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // A pending create is undone by removing the item through
            // RemoveDiscoveryItemOperation, outside this class's write transaction.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // The item is reloaded inside the transaction. Only an item in CHANGE_PENDING is
            // touched; any other status leaves it as stored.
            VmwareDiscoveryItem local = reload(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // Rolling back also clears the alert and returns the state to OK, for example for
                // an item that a failed refresh against the new address left INACCESSIBLE.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
