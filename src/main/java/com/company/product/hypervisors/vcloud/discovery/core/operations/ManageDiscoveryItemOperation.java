/*
 * Creates, edits and rolls back Cloud Director discovery items, always persisting through gr
 * inside write blocks. create fills in defaults and saves a new item whose StateInfo starts from
 * the initial-creation state. update applies only the request fields that are set and saves the
 * vCenter logins it carries. It then either applies the edit at once or, for a critical change,
 * leaves it in CHANGE_PENDING. Pending creates and edits are finished by a successful refresh in
 * RefreshDiscoveryItemOperation, which applies the edit changes and clears the change status.
 * rollback undoes them instead, removing a never-refreshed item or restoring the previous values.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemRequestDto;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Cloud Director discovery items. A new item waits in CREATE_PENDING
 * until its first refresh; a critical edit (address, login) waits in CHANGE_PENDING.
 */
@Component("VcloudManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /**
     * Used by rollback to delete an item whose create is still pending.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Looks up the stored vCenter named by each login in an update request.
     */
    @Autowired
    private VirtualCenterService virtualCenterService;

    /**
     * The name falls back to the host when null or empty, and the port to 443 when null; a request
     * with host h and no name or port yields name h and port 443.
     */
    public VcloudDiscoveryItem create(CreateVcloudDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        VcloudDiscoveryItem di = new VcloudDiscoveryItem()
                .setName(request.getName() == null || request.getName().isEmpty() ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort() == null ? 443 : request.getPort())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // Applied before the first save, as update does for a non-critical edit.
        di.applyEditChanges();
        // Flushed inside the write, so the row reaches the database before the item is returned.
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    public VcloudDiscoveryItem update(UpdateVcloudDiscoveryItemRequest request) throws Exception {
        // A one-element array lets the lambda hand the saved item back, since a lambda cannot
        // assign an outer local variable.
        VcloudDiscoveryItem[] result = new VcloudDiscoveryItem[1];
        gr.write(() -> {
            // Changes go to the copy reattached in this write, not to the request's detached item.
            VcloudDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // A null or empty string means "leave unchanged"; port and confirmed count as unset
            // only when null.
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
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
                // Confirming clears the flag that waitForConfirmation sets; the next refresh then
                // goes ahead on an unsupported API version because confirmed is true.
                if (Boolean.TRUE.equals(request.getConfirmed())) {
                    di.setConfirmToProceed(false);
                }
            }
            // a vCenter's login is used from the next refresh on, which reads its VMs' disks
            if (request.getVirtualCenters() != null) {
                for (VcloudDiscoveryItemRequestDto.VirtualCenterLogin login : request.getVirtualCenters()) {
                    VirtualCenter vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(login.getVcloudUuid(), di);
                    // A uuid that is not stored for this item fails the write with the
                    // "common.no.item" key.
                    ValidationUtils.assertNotNull(vc, "common.no.item");
                    // Giving a login also enables the vCenter, and storeDisks reads only enabled
                    // vCenters that have a username.
                    gr.save(vc.setUsername(login.getUsername()).setPassword(login.getPassword()).setEnabled(true));
                }
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            // While a create is pending the edit is not applied here; the first successful refresh
            // applies it and clears the status.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                // A critical change waits in CHANGE_PENDING until a refresh succeeds with the new
                // values; any other change takes effect immediately.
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
    public void rollback(VcloudDiscoveryItem di) throws Exception {
        // The first reattach happens outside a write, only to read the change status; null means
        // the item is gone and there is nothing to undo.
        VcloudDiscoveryItem stored = gr.reattach(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // A pending create is undone by removing the whole item.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // The item is reattached and its status checked again inside the write, so an edit
            // that a refresh applied in the meantime is left alone.
            VcloudDiscoveryItem local = gr.reattach(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // The state goes back to OK, because a failed refresh of the new values leaves the
                // item INACCESSIBLE.
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
