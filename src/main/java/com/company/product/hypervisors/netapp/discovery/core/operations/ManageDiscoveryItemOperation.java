/*
 * Creates, edits and rolls back stored NetApp discovery items inside GenericResolver write blocks.
 * create fills in defaults and saves the item with the state info of a fresh item. update changes
 * only the supplied fields, then either applies the edit at once or marks it pending. rollback
 * undoes a pending creation by running the removal operation, or undoes a pending edit by
 * restoring the applied values. The change status in the item's state info decides which path
 * update and rollback take.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back NetApp discovery items (one ONTAP cluster each). A new item is
 * stored as "create pending" and an edit of what discovery depends on as "change pending"; the
 * refresh that follows applies them. The state info uses the shared StateInfo enums, as
 * NetAppStateInfo declares them.
 */
@Component("NetAppManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractNetAppDiscoveryOperation {

    /**
     * Used by rollback to delete an item whose creation is still pending, together with its
     * volumes, LUNs and mappings.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Defaults: an empty name becomes the host, a missing protocol becomes HTTPS, and a missing
     * port follows the protocol. Example: protocol HTTP with no port gives 80; protocol null with
     * no port gives 443, since only HTTP maps to 80.
     */
    public NetAppDiscoveryItem create(final CreateNetAppDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        NetAppDiscoveryItem di = new NetAppDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort() != null ? request.getPort()
                        : request.getProtocolType() == NetAppDiscoveryItem.PROTOCOL_TYPE.HTTP ? 80 : 443)
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setProtocolType(request.getProtocolType() == null ? NetAppDiscoveryItem.PROTOCOL_TYPE.HTTPS : request.getProtocolType())
                .setVolumeCount(0)
                .setSnapshotCount(0)
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setStateInfo(NetAppStateInfo.createAfterInitialCreationState());
        // Called before the first save, so the item is stored with its freshly set values already
        // applied.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; a null password keeps the stored one.
     */
    public NetAppDiscoveryItem update(final UpdateNetAppDiscoveryItemRequest request) throws Exception {
        // One-element array, because the lambda cannot assign a local variable; it stores the
        // saved item here for the return.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            // Reattached inside the write block, so the changes are made to the managed copy and
            // not to the caller's instance.
            NetAppDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // Empty or null strings and a null port or protocol leave the stored value as is, so a
            // field cannot be cleared through update.
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            if (request.getProtocolType() != null) {
                di.setProtocolType(request.getProtocolType());
            }
            if (!StringUtils.isEmpty(request.getUsername())) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            NetAppStateInfo stateInfo = di.getStateInfo();
            // While the creation is still pending, edits are saved without touching the change
            // status or applying them. Otherwise critical edits wait as CHANGE_PENDING and all
            // other edits are applied at once.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (NetAppDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed; an edited one gets its last applied values back.
     */
    public void rollback(final NetAppDiscoveryItem di) throws Exception {
        // Read outside a write block first; a null result means the item no longer exists, so
        // there is nothing to roll back.
        NetAppDiscoveryItem stored = gr.reattach(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // An item whose creation is still pending is removed outright, contents included,
            // instead of being reverted.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Reattached again inside the write block, so the check and the change use that
            // transaction's copy.
            NetAppDiscoveryItem local = gr.reattach(stored);
            // Only a pending edit is rolled back; with any other change status the block saves
            // nothing.
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // Any state other than OK is set back to OK, along with the cleared change status
                // and alert.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
