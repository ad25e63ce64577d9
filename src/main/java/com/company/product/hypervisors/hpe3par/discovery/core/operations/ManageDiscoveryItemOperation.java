/*
 * Writes HPE 3PAR discovery items when one is added, edited or undone, and leaves every array read
 * to the refresh that follows. create stores a new item with defaults. update merges the request's
 * non-empty values into the stored item and sets its change status. rollback reverses those marks:
 * an item whose creation is still pending is removed through RemoveDiscoveryItemOperation, and a
 * pending edit is reverted.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back HPE 3PAR discovery items. A new item is stored as "create pending"
 * and an edit of what discovery depends on as "change pending"; the refresh that follows applies
 * them.
 */
@Component("Hpe3ParManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractHpe3ParDiscoveryOperation {

    /**
     * Used by rollback to delete an item whose creation was never applied, along with its hosts,
     * volumes and mappings.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * The name falls back to the host when empty, and the port falls back to 8080 when null; both
     * counts start at 0, and added equals updated.
     */
    public Hpe3ParDiscoveryItem create(final CreateHpe3ParDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Hpe3ParDiscoveryItem di = new Hpe3ParDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setHost(request.getHost())
                // The WSAPI listens on 8080 unless the array was set up otherwise.
                .setPort(request.getPort() == null ? 8080 : request.getPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setDeviceType(request.getDeviceType())
                .setVolumeCount(0)
                .setSnapshotCount(0)
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // applyEditChanges runs on the fresh values before the first save; update and setState
        // call it again when later edits take effect.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; a null password keeps the stored one.
     */
    public Hpe3ParDiscoveryItem update(final UpdateHpe3ParDiscoveryItemRequest request) throws Exception {
        // A one-slot array carries the saved item out of the lambda, because a local variable the
        // lambda assigns would have to be effectively final.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            // Reattached inside the write, so the edits land on the entity that saveAndFlush then
            // writes.
            Hpe3ParDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // An empty or null string, or a null port, leaves the stored value as it is; for
            // example, name "" with port 8443 changes only the port.
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            if (!StringUtils.isEmpty(request.getUsername())) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            // updated is stamped even when no field changed.
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            // While creation is still pending, the change status is left alone; setState applies
            // these edits together with the creation once a refresh ends OK.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                // A critical change waits as CHANGE_PENDING for the next refresh; any other edit
                // is applied at once.
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        // Returns what saveAndFlush gave back, not the reattached item.
        return (Hpe3ParDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed; an edited one gets its last applied values back.
     */
    public void rollback(final Hpe3ParDiscoveryItem di) throws Exception {
        Hpe3ParDiscoveryItem stored = gr.reattach(di);
        // A null from reattach ends the rollback with nothing changed.
        if (stored == null) {
            return;
        }
        // A creation never applied by a refresh is undone by removing the whole item through the
        // removal operation.
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Reattached again inside the write, so the change status is rechecked on the entity
            // this write saves.
            Hpe3ParDiscoveryItem local = gr.reattach(stored);
            // Only a pending edit is reverted; an item with no pending change is not written, so a
            // second rollback does nothing.
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // The state goes back to OK together with the reverted values and the cleared
                // alert.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
