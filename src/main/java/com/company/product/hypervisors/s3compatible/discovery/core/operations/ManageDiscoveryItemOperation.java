/*
 * Creates, edits and reverts S3-compatible discovery items. Every database change runs inside
 * gr.write. create copies and normalizes the request fields into a new item and saves it. update
 * reloads the stored item and overwrites only the fields the request actually sets. It then either
 * applies the edit at once or leaves it pending for the next refresh, depending on
 * areCriticalChanges. rollback reads the stored state first to choose between removing the item
 * and reverting its edit.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back S3-compatible discovery items. A new item is stored as "create
 * pending" and an edit of what discovery depends on as "change pending"; the refresh that follows
 * applies them (or rollback undoes them).
 */
@Component("S3CompatibleManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractS3CompatibleDiscoveryOperation {

    /**
     * Used by rollback to remove an item that was never discovered.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) throws Exception {
        // One timestamp is used for both added and updated, so a new item has the two equal.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        S3CompatibleDiscoveryItem di = new S3CompatibleDiscoveryItem();
        // An empty name falls back to the endpoint before trimming. Endpoint " host " gives name "
        // host " but endpoint "host".
        di.setName(StringUtils.isEmpty(request.getName()) ? request.getEndpoint() : request.getName());
        di.setEndpoint(request.getEndpoint() == null ? null : request.getEndpoint().trim());
        di.setAccessKey(request.getAccessKey());
        di.setSecretAccessKey(request.getSecretAccessKey());
        // The item gets its own copy of the regions, so later changes to the request's list do not
        // reach it. A null list becomes an empty one.
        di.setRegions(request.getRegions() == null ? new ArrayList<>() : new ArrayList<>(request.getRegions()));
        di.setPinnedKey(request.getPinnedKey() == null ? "" : request.getPinnedKey());
        // A null flag counts as false.
        di.setIsAcceptNewCertificateAutomatically(Boolean.TRUE.equals(request.getIsAcceptNewCertificateAutomatically()));
        di.setAdded(now);
        di.setUpdated(now);
        di.setPreventModification(false);
        di.setStateInfo(S3CompatibleStateInfo.createAfterInitialCreationState());
        // The values given here are applied straight away, so a later edit has this first state to
        // revert to.
        di.applyEditChanges();
        // saveAndFlush runs inside the write, so the returned item has its generated id.
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item (request.discoveryItem names it); an empty secret keeps
     * the stored one.
     */
    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request) throws Exception {
        // One-element holder, because the lambda cannot assign a local variable of the enclosing
        // method.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            // Reloaded inside the write, so the edits land on the managed copy and not on the
            // caller's instance.
            S3CompatibleDiscoveryItem di = reload(request.getDiscoveryItem());
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            // The endpoint is trimmed as in create. The name is stored as given.
            if (!StringUtils.isEmpty(request.getEndpoint())) {
                di.setEndpoint(request.getEndpoint().trim());
            }
            if (!StringUtils.isEmpty(request.getAccessKey())) {
                di.setAccessKey(request.getAccessKey());
            }
            if (!StringUtils.isEmpty(request.getSecretAccessKey())) {
                di.setSecretAccessKey(request.getSecretAccessKey());
            }
            // null keeps the stored regions, while an empty list clears them all. Other fields use
            // emptiness, not null, to mean "unchanged".
            if (request.getRegions() != null) {
                di.setRegions(new ArrayList<>(request.getRegions()));
            }
            if (request.getIsAcceptNewCertificateAutomatically() != null) {
                di.setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically());
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            S3CompatibleStateInfo stateInfo = di.getStateInfo();
            // A create-pending item keeps its status and is not applied, because the coming first
            // refresh still treats it as new. Otherwise a critical edit waits as CHANGE_PENDING,
            // and any other edit takes effect immediately.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            // Returns what saveAndFlush returns, which may not be the same instance as di.
            updated[0] = gr.saveAndFlush(di);
        });
        return (S3CompatibleDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed; an edited item gets its last applied values back.
     */
    public void rollback(S3CompatibleDiscoveryItem di) throws Exception {
        // Read outside the write only to pick the path. An item removed in the meantime makes
        // rollback a no-op.
        S3CompatibleDiscoveryItem stored = reload(di);
        if (stored == null) {
            return;
        }
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            // A never-discovered item is removed through the full removal operation, which runs
            // outside this class's write block.
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Re-read inside the write, and only an item that is still change-pending is reverted.
            // It then returns to status NONE, alert cleared, state OK. Any other status leaves it
            // untouched.
            S3CompatibleDiscoveryItem local = reload(stored);
            if (local.getStateInfo().getChangeStatus().changeIsPending()) {
                local.rollbackEditChanges();
                local.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.NONE).setAlert(null)
                        .setState(Stateful.STATE.OK);
                gr.saveAndFlush(local);
            }
        });
    }
}
