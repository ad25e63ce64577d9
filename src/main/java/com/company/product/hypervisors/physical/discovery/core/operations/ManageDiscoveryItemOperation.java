/*
 * Every write runs inside gr.write on an item returned by gr.reattach and is stored with
 * saveAndFlush. create starts an item whose "Previous" fields already match its values. update
 * then compares edits against those fields with areCriticalChanges to decide between marking the
 * change pending and committing it at once. rollback reads the same change status to choose
 * between deleting the item and restoring its "Previous" values.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back physical machine discovery items. A new item is stored as "create
 * pending" and an edit of its connection as "change pending"; the refresh that follows applies
 * them (or rollback undoes them).
 */
@Component("PhysicalManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /** SSH port of Linux machines when none is given. */
    public static final int DEFAULT_SSH_PORT = 22;

    /**
     * Used by rollback to delete an item whose creation is still pending.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * A blank name falls back to the host, and a null port becomes 22 whatever the type. A null
     * username or password becomes an empty string, matching the non-nullable columns, and a null
     * useExistingAgent becomes false. Example: host "srv1" with no name or port gives name "srv1"
     * and port 22.
     */
    public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        PhysicalDiscoveryItem di = new PhysicalDiscoveryItem()
                .setType(request.getType())
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setSshPort(request.getSshPort() == null ? DEFAULT_SSH_PORT : request.getSshPort())
                .setUsername(request.getUsername() == null ? "" : request.getUsername())
                .setPassword(request.getPassword() == null ? "" : request.getPassword())
                .setCredentialVid(request.getCredentialVid())
                .setUseExistingAgent(Boolean.TRUE.equals(request.getUseExistingAgent()))
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        di.setProxyTransporterVid(request.getProxyTransporterVid());
        // Copies the starting values into the "Previous" fields, so the new item has no critical
        // changes and later edits are compared against these values.
        di.applyEditChanges();
        // The StateInfo from createAfterInitialCreationState is persisted with the item through
        // the cascade on that relation.
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty password keeps the stored one. Connection
     * changes wait for the next refresh as "change pending", other changes apply at once. The
     * type can change only while creation is pending.
     */
    public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws Exception {
        // A one-element array lets the lambda hand the saved item out, since a lambda cannot
        // assign a local variable.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            PhysicalDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            StateInfo stateInfo = di.getStateInfo();
            // Null or empty names and hosts are ignored, so these fields cannot be cleared. The
            // username is checked only for null, so an empty string does replace it.
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getSshPort() != null) {
                di.setSshPort(request.getSshPort());
            }
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            // A type given for an item past creation is silently ignored.
            if (request.getType() != null && stateInfo.getChangeStatus().createIsPending()) {
                di.setType(request.getType());
            }
            // Null credential and proxy vids keep the stored values, so neither can be cleared
            // here.
            if (request.getCredentialVid() != null) {
                di.setCredentialVid(request.getCredentialVid());
            }
            if (request.getProxyTransporterVid() != null) {
                di.setProxyTransporterVid(request.getProxyTransporterVid());
            }
            if (request.getUseExistingAgent() != null) {
                di.setUseExistingAgent(request.getUseExistingAgent());
            }
            // false only sets the flag; true also clears confirmToProceed, answering a pending
            // request to confirm.
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
                if (Boolean.TRUE.equals(request.getConfirmed())) {
                    di.setConfirmToProceed(false);
                }
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            // While creation is pending, nothing is committed or marked: the "Previous" fields
            // keep the values from create. Otherwise, a new host makes areCriticalChanges true and
            // the status CHANGE_PENDING, and the old host stays in hostPrevious for rollback. A
            // rename alone is applied at once.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (PhysicalDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(PhysicalDiscoveryItem di) throws Exception {
        // A null result makes rollback do nothing.
        PhysicalDiscoveryItem stored = gr.reattach(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Reattached and rechecked inside gr.write; an item whose change is not pending is
            // left untouched and not saved.
            PhysicalDiscoveryItem local = gr.reattach(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                // The status returns to NONE with no alert, and the state is forced to OK. For
                // example, INACCESSIBLE becomes OK, so getCondition reports NORMAL again.
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
