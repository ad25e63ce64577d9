package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.VdcRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.filter.Filter;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.net.URI;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Cloud Director discovery item under an exclusive lock: the director, its attached
 * vCenters and the organization VDCs (with their organizations, networks and storage policies);
 * also checks a login and lists the vCenters for the add dialog.
 */
@Component("VcloudRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private VirtualDatacenterService virtualDatacenterService;

    @Autowired
    private VcloudDirectorService vcloudDirectorService;

    public ValidateVcloudConnectionResponse validateVcloudConnection(CreateVcloudDiscoveryItemRequest request, VcloudDiscoveryItem di) {
        String host = request != null && request.getHost() != null ? request.getHost() : di.getHost();
        Integer port = request != null && request.getPort() != null ? request.getPort() : di.getPort();
        String username = request != null && request.getUsername() != null ? request.getUsername() : di.getUsername();
        String password = request != null && request.getPassword() != null ? request.getPassword() : di.getPassword();
        try (VcloudService service = new VcloudService(host, port, username, password)) {
            return new ValidateVcloudConnectionResponse().setValid(true).setApiVersion(service.getApiVersion());
        } catch (Exception e) {
            return new ValidateVcloudConnectionResponse().setValid(false).setErrorMessage(e.getMessage());
        }
    }

    public GetVirtualCentersResponse getVirtualCenters(GetVirtualCentersRequest request, VcloudDiscoveryItem di) throws Exception {
        String host = request.getHost() != null ? request.getHost() : di.getHost();
        Integer port = request.getPort() != null ? request.getPort() : di.getPort();
        String username = request.getUsername() != null ? request.getUsername() : di.getUsername();
        String password = request.getPassword() != null ? request.getPassword() : di.getPassword();
        GetVirtualCentersResponse response = new GetVirtualCentersResponse();
        try (VcloudService service = new VcloudService(host, port, username, password)) {
            for (ReferenceType ref : service.getVirtualCenters()) {
                String uuid = VcloudUtils.getUuidFromDetailLink(ref.getHref());
                VirtualCenter stored = di == null || di.getId() == null ? null
                        : gr.getSingleByAttribute(VirtualCenter.class, null, "vcloudUuid", uuid, "discoveryItem", di);
                response.getVirtualCenters().add(new GetVirtualCentersResponse.VirtualCenterInfo()
                        .setVcloudUuid(uuid).setName(ref.getName()).setHost(hostOf(ref.getType()))
                        .setCredentialsSet(stored != null && stored.getUsername() != null));
            }
        }
        return response;
    }

    public void run(RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        LockResult lock = null;
        VcloudDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
        } catch (Throwable t) {
            alerter.error(t);
            if (lock != null) {
                try {
                    gr.write(() -> {
                        VcloudDiscoveryItem local = gr.reattach(di);
                        local.getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE);
                        gr.save(local);
                    });
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(VcloudDiscoveryItem item) throws Exception {
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        gr.write(() -> {
            VcloudDiscoveryItem local = gr.reattach(item);
            local.getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            gr.save(local);
        });
        VcloudDiscoveryItem reloaded = gr.reattach(item);
        try (VcloudService service = VcloudUtils.createVcloudService(reloaded)) {
            VcloudDirector[] director = {null};
            gr.write(() -> {
                VcloudDiscoveryItem di = gr.reattach(item);
                VcloudDirector stored = vcloudDirectorService.getByDiscoveryItem(di);
                if (stored == null) {
                    stored = new VcloudDirector().setDiscoveryItem(di).setAdded(timestamp);
                }
                stored.setName(di.getHost()).setApiVersion(service.getApiVersion()).setUpdated(timestamp);
                stored.setCondition(Hierarchical.CONDITION.NORMAL);
                director[0] = gr.save(stored);
                for (ReferenceType ref : service.getVirtualCenters()) {
                    String uuid = VcloudUtils.getUuidFromDetailLink(ref.getHref());
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "vcloudUuid", uuid, "discoveryItem", di);
                    if (vc == null) {
                        vc = new VirtualCenter().setVcloudUuid(uuid).setDiscoveryItem(di).setAdded(timestamp);
                    }
                    vc.setName(ref.getName()).setHost(hostOf(ref.getType())).setVcloudDirector(director[0]).setUpdated(timestamp);
                    vc.setCondition(Hierarchical.CONDITION.NORMAL);
                    gr.save(vc);
                }
            });
            DiscoveryContext context = new UpdateDiscoveryContext(gr.reattach(item), director[0]);
            for (VdcRecord rec : service.getVirtualDatacenters(new Filter()).getVdcRecords()) {
                try {
                    virtualDatacenterService.store(rec, context);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
        }
        gr.write(() -> {
            VcloudDiscoveryItem local = gr.reattach(item);
            StateInfo stateInfo = local.getStateInfo();
            stateInfo.setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK);
            if (stateInfo.getChangeStatus().createIsPending()) {
                stateInfo.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            }
            local.setUpdated(timestamp);
            gr.save(local);
        });
    }

    private static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        try {
            String host = URI.create(url).getHost();
            return host == null ? url : host;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
