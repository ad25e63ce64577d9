/*
 * Runs the add, edit and rollback paths for Microsoft 365 discovery items; create and update save
 * inside gr.write blocks. create builds a new item from the request, marks its values as applied
 * and stores it with the initial-creation state. update reloads the stored item and copies over
 * only the request values that are present. It then applies the edit at once or marks it
 * CHANGE_PENDING, depending on areCriticalChanges. rollback deletes a never-discovered item
 * through RemoveDiscoveryItemOperation, or restores an edited item and clears its pending status.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Microsoft 365 discovery items. A new item is stored as "create
 * pending" and an edit that touches what discovery depends on as "change pending"; the refresh
 * that follows applies them (or rollback undoes them).
 */
@Component("Office365ManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Used by rollback to delete an item whose creation is still pending.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) throws Exception {
        // One timestamp serves both added and updated, so a new item starts with equal values.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        Office365DiscoveryItem di = new Office365DiscoveryItem()
                .setName(request.getName())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setAuthType(request.getAuthType())
                .setClientSecret(request.getClientSecret())
                .setClientCertificateVid(request.getClientCertificateVid())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setDiscoveryServices(request.getDiscoveryServices())
                .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                .setEnabledMfa(request.isEnabledMfa())
                .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // Marks the just-set values as applied before saving, the same step update takes for
        // non-critical edits.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; a null secret or password keeps the stored one. Changes
     * to what discovery depends on wait for the next refresh as "change pending"; other changes
     * (name, flags) apply at once. An item whose creation is pending stays so.
     */
    public Office365DiscoveryItem update(UpdateOffice365DiscoveryItemRequest request) throws Exception {
        // A one-element array, because the lambda cannot assign a local of this method. It carries
        // the saved entity out of the write block.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            // Edits the stored copy fetched inside this write, not the caller's request object.
            Office365DiscoveryItem di = reload(request.getDiscoveryItem());
            // Each text field is skipped when StringUtils.isEmpty holds for it. Username below is
            // checked only against null, so any non-null value, even an empty one, replaces it.
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getTenantId())) {
                di.setTenantId(request.getTenantId());
            }
            if (!StringUtils.isEmpty(request.getClientId())) {
                di.setClientId(request.getClientId());
            }
            if (request.getAuthType() != null) {
                di.setAuthType(request.getAuthType());
            }
            // Reads the auth type after the possible change above. A request that switches to
            // certificate auth therefore updates the certificate vid and ignores any secret;
            // otherwise only the secret is considered.
            if (di.getAuthType().isCertificate()) {
                if (!StringUtils.isEmpty(request.getClientCertificateVid())) {
                    di.setClientCertificateVid(request.getClientCertificateVid());
                }
            } else if (!StringUtils.isEmpty(request.getClientSecret())) {
                di.setClientSecret(request.getClientSecret());
            }
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            // Null or empty services keep the stored ones, so an edit cannot clear all services.
            if (request.getDiscoveryServices() != null && !request.getDiscoveryServices().isEmpty()) {
                di.setDiscoveryServices(request.getDiscoveryServices());
            }
            // The three flags are always overwritten, so a request must carry their current values
            // even when it changes only other fields.
            di.setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            StateInfo stateInfo = di.getStateInfo();
            // While creation is pending nothing is applied or marked, and the item keeps its
            // create-pending status.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (Office365DiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(Office365DiscoveryItem di) throws Exception {
        // This first reload runs outside a write and only chooses the path. A null result means
        // the item is already gone, and nothing is done.
        Office365DiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // A never-discovered item is deleted as a whole instead of being restored.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Reloads again so the restore works on the copy bound to this write block.
            Office365DiscoveryItem local = reload(stored);
            // Acts only on an item that is still change pending; otherwise the block saves
            // nothing.
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                // Clears the pending status and any alert, then forces the state to OK if it
                // differs.
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
