/*
 * create builds a new item from the request with defaults, marks its values as applied and saves
 * it. update changes a stored item field by field in one write. Unless creation is pending, it
 * decides whether the edits apply now or wait as change pending. rollback removes an item whose
 * creation is pending through RemoveDiscoveryItemOperation. For an item with a pending change, it
 * restores the applied values and clears the status, the alert and any non-OK state.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Hyper-V discovery items. A new item is stored as "create
 * pending" and an edit of its connection as "change pending"; the refresh that follows applies
 * them (or rollback undoes them).
 */
@Component("HypervManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /** WS-Management over HTTPS, used when no port is given. */
    public static final int DEFAULT_WSMAN_PORT = 5986;

    /**
     * Used only by rollback, for items whose creation is still pending.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public HypervDiscoveryItem create(CreateHypervDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Defaults: an empty name takes the host and a missing port becomes 5986. A null username
        // or password becomes an empty string, and the skip flag is true only when the request
        // says TRUE.
        HypervDiscoveryItem di = new HypervDiscoveryItem()
                .setType(request.getType())
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setHost(request.getHost())
                .setPort(request.getPort() == null ? DEFAULT_WSMAN_PORT : request.getPort())
                .setSkipHttpsListenerConfig(Boolean.TRUE.equals(request.getSkipHttpsListenerConfig()))
                .setUsername(request.getUsername() == null ? "" : request.getUsername())
                .setPassword(request.getPassword() == null ? "" : request.getPassword())
                .setHostBelongsToClusterAlarmShowed(false)
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        di.setProxyTransporterVid(request.getProxyTransporterVid());
        // Marks the initial values as the applied ones before the first save.
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty password keeps the stored one. Connection
     * changes wait for the next refresh as "change pending", other changes apply at once. The
     * type can change only while creation is pending.
     */
    public HypervDiscoveryItem update(UpdateHypervDiscoveryItemRequest request) throws Exception {
        // One-element holder that carries the saved item out of the write lambda, where a local
        // variable could not be reassigned.
        final Object[] updated = new Object[1];
        gr.write(() -> {
            HypervDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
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
            if (request.getSkipHttpsListenerConfig() != null) {
                di.setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig());
            }
            // Unlike name and host, an empty username is stored; only null leaves it unchanged.
            if (request.getUsername() != null) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            // The pending check reads the status before this update changes it, so the type is
            // taken only for items still waiting for creation.
            if (request.getType() != null && stateInfo.getChangeStatus().createIsPending()) {
                di.setType(request.getType());
            }
            if (request.getProxyTransporterVid() != null) {
                // An empty vid clears it to null; null leaves it as it is.
                di.setProxyTransporterVid(request.getProxyTransporterVid().isEmpty() ? null : request.getProxyTransporterVid());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
                if (Boolean.TRUE.equals(request.getConfirmed())) {
                    di.setConfirmToProceed(false);
                }
            }
            di.setUpdated(DatetimeUtils.getCurrentDatetime());
            // While creation is pending, nothing is applied here: the status stays and the edits
            // wait for the first refresh. Otherwise, changes that areCriticalChanges judges
            // critical set CHANGE_PENDING on the same StateInfo object saved with the item. Other
            // changes are applied at once.
            if (!stateInfo.getChangeStatus().createIsPending()) {
                if (di.areCriticalChanges()) {
                    stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            updated[0] = gr.saveAndFlush(di);
        });
        return (HypervDiscoveryItem) updated[0];
    }

    /**
     * An item never discovered is removed with what it holds. An edited item gets its last
     * applied values back and leaves "change pending".
     */
    public void rollback(HypervDiscoveryItem di) throws Exception {
        HypervDiscoveryItem stored = gr.reattach(di);
        // An item that no longer reattaches is left alone.
        if (stored == null) {
            return;
        }
        // This removal runs outside the write below, through the remove operation.
        if (stored.getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored);
            return;
        }
        gr.write(() -> {
            // Reattached again inside the write, where the pending check is repeated. An item with
            // no pending change is not saved.
            HypervDiscoveryItem local = gr.reattach(stored);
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
