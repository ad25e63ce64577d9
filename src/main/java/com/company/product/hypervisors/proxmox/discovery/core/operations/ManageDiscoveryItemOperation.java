package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds, edits and rolls back Proxmox VE discovery items (a host or a cluster reached through one
 * of its nodes). A new item waits in CREATE_PENDING until its first refresh; rolling back a pending
 * creation removes the item, rolling back a pending edit brings the previous values back.
 */
@Component("ProxmoxManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /** Port of the Proxmox VE API used when none is given. */
    public static final int DEFAULT_API_PORT = 8006;
    public static final int DEFAULT_SSH_PORT = 22;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public ProxmoxDiscoveryItem create(CreateProxmoxDiscoveryItemRequest request) throws Exception {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        ProxmoxDiscoveryItem di = new ProxmoxDiscoveryItem()
                .setName(StringUtils.isEmpty(request.getName()) ? request.getHost() : request.getName())
                .setType(request.getType() == null ? ProxmoxDiscoveryItem.TYPE.HOST : request.getType())
                .setHost(request.getHost())
                .setPort(request.getPort() == null ? DEFAULT_API_PORT : request.getPort())
                .setSshPort(request.getSshPort() == null ? DEFAULT_SSH_PORT : request.getSshPort())
                .setUsername(StringUtils.defaultString(request.getUsername()))
                .setPassword(StringUtils.defaultString(request.getPassword()))
                .setTemporaryFileLocation(request.getTemporaryFileLocation())
                .setAdded(now)
                .setUpdated(now)
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setHostBelongsToClusterAlarmShowed(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        di.setProxyTransporterVid(StringUtils.trimToNull(request.getProxyTransporterVid()));
        di.applyEditChanges();
        gr.write(() -> gr.saveAndFlush(di));
        return di;
    }

    /**
     * Only given values change the item; an empty password keeps the stored one. Connection
     * changes wait for the next refresh as "change pending", other changes apply at once.
     */
    public ProxmoxDiscoveryItem update(UpdateProxmoxDiscoveryItemRequest request) throws Exception {
        ProxmoxDiscoveryItem[] result = new ProxmoxDiscoveryItem[1];
        gr.write(() -> {
            ProxmoxDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            if (!StringUtils.isEmpty(request.getName())) {
                di.setName(request.getName());
            }
            if (!StringUtils.isEmpty(request.getHost())) {
                di.setHost(request.getHost());
            }
            if (request.getPort() != null) {
                di.setPort(request.getPort());
            }
            if (request.getSshPort() != null) {
                di.setSshPort(request.getSshPort());
            }
            if (!StringUtils.isEmpty(request.getUsername())) {
                di.setUsername(request.getUsername());
            }
            if (!StringUtils.isEmpty(request.getPassword())) {
                di.setPassword(request.getPassword());
            }
            if (request.getConfirmed() != null) {
                di.setConfirmed(request.getConfirmed());
                if (Boolean.TRUE.equals(request.getConfirmed())) {
                    di.setConfirmToProceed(false);
                }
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
            result[0] = gr.saveAndFlush(di);
        });
        return result[0];
    }

    /**
     * Undoes a pending create (the item and whatever its first refresh found are removed) or a
     * pending edit (the previous values come back).
     */
    public void rollback(ProxmoxDiscoveryItem di) throws Exception {
        ProxmoxDiscoveryItem[] stored = new ProxmoxDiscoveryItem[1];
        gr.read(() -> stored[0] = gr.get(ProxmoxDiscoveryItem.class, di.getId()));
        if (stored[0] != null && stored[0].getStateInfo().getChangeStatus().createIsPending()) {
            removeDiscoveryItemOperation.run(stored[0]);
        } else if (stored[0] != null && stored[0].getStateInfo().getChangeStatus().changeIsPending()) {
            gr.write(() -> {
                ProxmoxDiscoveryItem local = gr.reattach(stored[0]).rollbackEditChanges();
                local.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setState(Stateful.STATE.OK);
                gr.saveAndFlush(local);
            });
        }
    }
}
