/*
 * Creates, edits and rolls back Nutanix discovery items inside GenericResolver write units,
 * tracking pending work in the item's StateInfo change status. update reattaches the item and
 * changes only the fields the request fills in. Whether an edit is applied at once depends on the
 * create status and on areCriticalChanges. rollback either removes the whole item through
 * RemoveDiscoveryItemOperation or calls rollbackEditChanges, depending on which change is pending.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Nutanix cluster discovery items. A new item is stored as "create
 * pending" and an edit of its connection as "change pending"; the refresh that follows applies
 * them (or rollback undoes them).
 */
@Component("NutanixManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /** Prism port used when none is given. */
    public static final int DEFAULT_PRISM_PORT = 9440;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // A null or empty name falls back to the host, so a request for host prism-a with no name
        // creates an item named prism-a. A null port becomes 9440, and null credentials become
        // empty strings.
        NutanixDiscoveryItem di = new NutanixDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort() == null ? DEFAULT_PRISM_PORT : request.getPort())
                .setUsername(request.getUsername() == null ? "" : request.getUsername())
                .setPassword(request.getPassword() == null ? "" : request.getPassword())
                .setHasNoTransporterAlarmShowed(false)
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // applyEditChanges runs before the first save, so the item is written with its entered
        // values already applied.
        di.applyEditChanges();
        // The method returns the object built here, not the value saveAndFlush gives back.
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty password keeps the stored one. Connection
     * changes wait for the next refresh as "change pending", other changes apply at once.
     */
    public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest request) throws Exception {
        // A one-element array lets the lambda hand the saved entity out, because a lambda cannot
        // assign a local variable.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            NutanixDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            StateInfo stateInfo = di.getStateInfo();
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            // An empty username is applied and clears the stored one, unlike name, host and
            // password, where empty values are ignored.
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
                // Confirming clears the confirm-to-proceed flag; a false confirmed value leaves
                // that flag as it is.
                if (Boolean.TRUE.equals(request.getConfirmed())) {
                    di.setConfirmToProceed(false);
                }
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            // While the create is still pending, edits are neither applied nor marked as change
            // pending.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (NutanixDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(NutanixDiscoveryItem di) throws Exception {
        // A null result means the item is no longer stored, and there is nothing to roll back.
        NutanixDiscoveryItem stored = gr.reattach(di);
        if (stored == null) {
            return;
        }
        // An item whose create is pending is removed through RemoveDiscoveryItemOperation, outside
        // any write unit opened here.
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // The item is reattached again inside the write unit so the changes are made on an
            // entity of that unit.
            NutanixDiscoveryItem local = gr.reattach(stored);
            // Only a pending change is rolled back; otherwise the unit ends without saving
            // anything.
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                // Whatever state the pending change left is replaced by OK.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
