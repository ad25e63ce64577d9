package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Azure discovery items. A new item is stored as "create pending"
 * and an edit that touches what discovery depends on as "change pending"; the refresh that
 * follows applies them (or rollback undoes them).
 */
@Component("AzureManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        AzureDiscoveryItem di = new AzureDiscoveryItem()
                .setName(request.getName())
                .setStorageAccount(request.getStorageAccount())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setClientSecret(request.getClientSecret())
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
    public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws Exception {
        final Object[] updated = new Object[1];
        gr.write(() -> {
            AzureDiscoveryItem di = reload(request.getDiscoveryItem());
            if (di == null) {
                throw new IllegalStateException("Discovery item no longer exists");
            }
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getStorageAccount())) {
                di.setStorageAccount(request.getStorageAccount());
            }
            if (!StringUtils.isEmpty(request.getTenantId())) {
                di.setTenantId(request.getTenantId());
            }
            if (!StringUtils.isEmpty(request.getClientId())) {
                di.setClientId(request.getClientId());
            }
            if (!StringUtils.isEmpty(request.getClientSecret())) {
                di.setClientSecret(request.getClientSecret());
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
        return (AzureDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(AzureDiscoveryItem di) throws Exception {
        AzureDiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            AzureDiscoveryItem local = reload(stored);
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
