/*
 * create builds a new item from the request, fills in defaults and one shared timestamp, and saves
 * it. update reattaches an existing item, merges only the supplied values, and then either marks
 * the item change pending or applies the edits. rollback either deletes a never-discovered item
 * through RemoveDiscoveryItemOperation or restores the last applied values of an edited item. The
 * change status in StateInfo decides which branch update and rollback take, so both expect an item
 * that create has already stored. Every save runs inside a gr.write block.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Oracle RMAN discovery items (one database: host, SID and the OS and
 * database accounts). A new item is stored as "create pending" and an edit of what discovery
 * depends on as "change pending"; the refresh that follows applies them.
 */
@Component("OracleRmanManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public OracleRmanDiscoveryItem create(CreateOracleRmanDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // A missing name is built from SID and host, so SID "ORCL" on host "db01" becomes
        // "ORCL@db01". A null SID gives "null@db01" through string concatenation. A null type
        // falls back to LINUX.
        OracleRmanDiscoveryItem di = new OracleRmanDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getDatabaseSid() + "@" + request.getHost() : request.getName())
                .setType(request.getType() == null ? OracleRmanDiscoveryItem.TYPE.LINUX : request.getType())
                .setHost(request.getHost())
                .setSshPort(request.getSshPort())
                .setDatabaseSid(request.getDatabaseSid())
                .setOsUsername(request.getOsUsername())
                .setOsPassword(request.getOsPassword())
                .setDbUsername(request.getDbUsername())
                .setDbPassword(request.getDbPassword())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // The edits are applied before the first save, so the stored item starts with its current
        // values already applied while its state is still the initial-creation one.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item. Changes discovery depends on wait for the next refresh
     * as "change pending"; a rename applies at once. An item whose creation is pending stays so.
     */
    public OracleRmanDiscoveryItem update(UpdateOracleRmanDiscoveryItemRequest request) throws Exception {
        // A lambda can capture only effectively final locals, so this one-element array carries
        // the saved entity out of the write block to the return statement.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            // The caller's instance is reattached inside the write, so every setter below acts on
            // the copy that this write saves.
            OracleRmanDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (request.getType() != null) {
                di.setType(request.getType());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getSshPort() != null) {
                di.setSshPort(request.getSshPort());
            }
            if (!StringUtils.isEmpty(request.getDatabaseSid())) {
                di.setDatabaseSid(request.getDatabaseSid());
            }
            if (!StringUtils.isEmpty(request.getOsUsername())) {
                di.setOsUsername(request.getOsUsername());
            }
            if (!StringUtils.isEmpty(request.getOsPassword())) {
                di.setOsPassword(request.getOsPassword());
            }
            // The DB username and password are checked only for null, so an empty string does
            // overwrite them. The name, host, SID and OS fields ignore empty strings. For example,
            // dbPassword "" clears the stored value, but osPassword "" leaves it unchanged.
            if (request.getDbUsername() != null) {
                di.setDbUsername(request.getDbUsername());
            }
            if (request.getDbPassword() != null) {
                di.setDbPassword(request.getDbPassword());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
            }
            // The updated timestamp moves forward even when the request supplies no values at all.
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            if (!stateInfo.getChangeStatus().createIsPending()) {
                // When an item is already change pending and the new edit is not critical,
                // applyEditChanges runs but the status is not reset, so the item stays
                // CHANGE_PENDING.
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (OracleRmanDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed; an edited one gets its last applied values back.
     */
    public void rollback(OracleRmanDiscoveryItem di) throws Exception {
        // A null result from reattach means nothing is stored for this item, so rollback becomes a
        // no-op.
        OracleRmanDiscoveryItem stored = gr.reattach(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // Removal is delegated and runs outside any write block here. No change status is
            // reset afterwards, because the item itself is deleted.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // The item is reattached again inside the write, so the changes and the save apply to
            // the instance bound to this write.
            OracleRmanDiscoveryItem local = gr.reattach(stored);
            // Only CHANGE_PENDING items are reverted. Items with status NONE are left as they are
            // and are not saved.
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // After a rollback, any non-OK state is forced to OK, together with the cleared
                // alert, so the item reads as healthy at its previous values.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
