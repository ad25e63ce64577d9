package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Wasabi discovery items. A new item is stored as "create pending"
 * and an edit that touches what discovery depends on as "change pending"; the refresh that
 * follows applies them (or rollback undoes them).
 */
@Component("WasabiManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public WasabiDiscoveryItem create(CreateWasabiDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        WasabiDiscoveryItem di = new WasabiDiscoveryItem()
                .setName(request.getName())
                .setType(request.getType() == null ? WasabiDiscoveryItem.TYPE.WASABI : request.getType())
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setRegions(request.getRegions() == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(request.getRegions()))
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty secret keeps the stored one. Changes to what
     * discovery depends on wait for the next refresh as "change pending"; other changes (the name)
     * apply at once. An item whose creation is pending stays so.
     */
    public WasabiDiscoveryItem update(UpdateWasabiDiscoveryItemRequest request) throws Exception {
        final Object[] updated = new Object[1];
        gr.write(() -> {
            WasabiDiscoveryItem di = reload(request.getDiscoveryItem());
            if (di == null) {
                return;
            }
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getAccessKey())) {
                di.setAccessKey(request.getAccessKey());
            }
            if (!StringUtils.isEmpty(request.getSecretAccessKey())) {
                di.setSecretAccessKey(request.getSecretAccessKey());
            }
            if (request.getRegions() != null) {
                di.setRegions(new java.util.ArrayList<>(request.getRegions()));
            }
            if (request.getType() != null && di.getStateInfo().getChangeStatus().createIsPending()) {
                di.setType(request.getType());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (WasabiDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(WasabiDiscoveryItem di) throws Exception {
        WasabiDiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            WasabiDiscoveryItem local = reload(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
