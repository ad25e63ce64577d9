package com.company.product.hypervisors.backblaze.discovery.core.operations;

import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Backblaze B2 discovery items. A new item is stored as "create pending"
 * and an edit that touches what discovery depends on as "change pending"; the refresh that
 * follows applies them (or rollback undoes them).
 */
@Component("BackblazeManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractBackblazeDiscoveryOperation {

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public BackblazeDiscoveryItem create(BackblazeDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        BackblazeDiscoveryItem di = new BackblazeDiscoveryItem()
                .setName(request.getName())
                .setRegion(request.getRegion())
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setPinnedKey(request.getPinnedKey() == null ? "" : request.getPinnedKey())
                .setIsAutoAcceptNewCert(Boolean.TRUE.equals(request.getIsAutoAcceptNewCert()))
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setStateInfo(BackblazeStateInfo.createAfterInitialCreationState());
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty secret keeps the stored one. Changes to what
     * discovery depends on wait for the next refresh as "change pending"; other changes (the name)
     * apply at once. An item whose creation is pending stays so.
     */
    public BackblazeDiscoveryItem update(BackblazeDiscoveryItemRequest request) throws Exception {
        final Object[] updated = new Object[1];
        gr.write(() -> {
            BackblazeDiscoveryItem di = reload(request.getDiscoveryItem());
            if (di == null) {
                throw new IllegalStateException("Discovery item no longer exists");
            }
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getRegion())) {
                di.setRegion(request.getRegion());
            }
            if (!StringUtils.isEmpty(request.getAccessKey())) {
                di.setAccessKey(request.getAccessKey());
            }
            if (!StringUtils.isEmpty(request.getSecretAccessKey())) {
                di.setSecretAccessKey(request.getSecretAccessKey());
            }
            if (request.getPinnedKey() != null) {
                di.setPinnedKey(request.getPinnedKey());
            }
            if (request.getIsAutoAcceptNewCert() != null) {
                di.setIsAutoAcceptNewCert(request.getIsAutoAcceptNewCert());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            BackblazeStateInfo stateInfo = di.getStateInfo();
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (BackblazeDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(BackblazeDiscoveryItem di) throws Exception {
        BackblazeDiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            BackblazeDiscoveryItem local = reload(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.NONE).setAlert(null);
                if (local.getState() != Stateful.STATE.OK) {
                    local.getStateInfo().setState(Stateful.STATE.OK);
                }
                gr.saveAndFlush(local);
            }
        });
    }
}
