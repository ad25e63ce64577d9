/*
 * create builds the item from the request, applies its edit values at once and saves it. update
 * copies only the supplied fields onto the stored item, then applies them or marks them pending.
 * rollback removes an item whose create is still pending, or restores an edited item's applied
 * values with the state reset to OK. The create-pending status is what makes update skip state
 * handling and rollback remove the item outright.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back NAS discovery items (one file share each). A new item is stored as
 * "create pending" and an edit of what discovery depends on as "change pending"; the refresh
 * that follows applies them.
 */
@Component("NasManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractNasDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public NasDiscoveryItem create(final CreateNasDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // An empty name falls back to the path: path \\srv\data with no name gives the name
        // \\srv\data.
        NasDiscoveryItem di = new NasDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getPath() : request.getName())
                .setPath(request.getPath())
                .setConnectionType(request.getConnectionType())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setAdvancedMountOptions(request.getAdvancedMountOptions())
                .setTransporterHost(request.getTransporterHost())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // Records the request values as the applied ones, the same step update takes for
        // non-critical edits.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; a null password keeps the stored one.
     */
    public NasDiscoveryItem update(final UpdateNasDiscoveryItemRequest request) throws Exception {
        // A one-element array lets the lambda hand out the saved item, since a lambda can only
        // capture effectively final locals.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            NasDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getPath())) {
                di.setPath(request.getPath());
            }
            if (request.getConnectionType() != null) {
                di.setConnectionType(request.getConnectionType());
            }
            // Username is checked for null, not emptiness, so an empty string clears it. An empty
            // name, path or password leaves the stored value.
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            if (request.getAdvancedMountOptions() != null) {
                di.setAdvancedMountOptions(request.getAdvancedMountOptions());
            }
            if (request.getTransporterHost() != null) {
                di.setTransporterHost(request.getTransporterHost());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            // While a create is still pending, the state is left as it is and the edit values are
            // not applied here.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                // Critical changes wait for a refresh as change pending; other edits take effect
                // at once.
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (NasDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed; an edited one gets its last applied values back.
     */
    public void rollback(final NasDiscoveryItem di) throws Exception {
        NasDiscoveryItem stored = gr.reattach(di);
        // A null here ends the rollback without any change.
        if (stored == null) {
            return;
        }
        // A never-discovered item is removed through the remove operation, outside the write block
        // below.
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // The item is reattached and its status rechecked inside the write block, so the
            // rollback acts only if a change is still pending at that point.
            NasDiscoveryItem local = gr.reattach(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // For example, an item whose state is not OK after the pending edit ends up OK
                // with no alert.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
