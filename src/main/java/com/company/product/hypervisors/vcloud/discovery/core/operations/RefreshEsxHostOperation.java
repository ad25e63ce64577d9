/*
 * Refreshes one ESX host record. A read closure reattaches the host and pulls out its virtual
 * center's connection info and discovery item, and a vSphere ServiceInstance then looks up the
 * host system and resolves its condition. Only a NORMAL condition leads to fetching the host's
 * record from vCloud by UUID and storing it. Otherwise the resolved condition, or INACCESSIBLE
 * when the lookup fails, is saved with a fresh update time, and both connections are closed in
 * finally.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRefreshEsxHostOperation")
public class RefreshEsxHostOperation extends AbstractDiscoveryOperation {

    @Autowired
    private HostService hostService;

    /**
     * The caller always receives a VcloudDiscoveryServiceException: one thrown by the store step
     * passes through unchanged, and any other failure is wrapped once.
     */
    public void run(final RefreshEsxHostRequest request) throws VcloudDiscoveryServiceException {
        ServiceInstance si = null;
        VcloudService vCloudService = null;
        try {
            // The host, its virtual center and the discovery item are navigated inside
            // gr.readAndReturn, and only the host info and the discovery item leave it, carried in
            // an immutable pair.
            Pair<VcloudHypervisorHostInfo, VcloudDiscoveryItem> info = (Pair<VcloudHypervisorHostInfo, VcloudDiscoveryItem>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final Host host = gr.reattach(request.getEsxHost());
                    final VirtualCenter vc = host.getVirtualCenter();
                    final VcloudDiscoveryItem discoveryItem = vc.getDiscoveryItem();
                    final VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                    return (T) new ImmutablePair<>(hostInfo, discoveryItem);
                }
            });
            // A separately reattached host is used outside the closure for its MOR id, its UUID
            // and any condition update.
            final Host host = gr.reattach(request.getEsxHost());
            HostSystem vmwareHost = null;
            Hierarchical.CONDITION condition;

            try {
                final VcloudHypervisorHostInfo hostInfo = info.getOne();
                si = VcloudUtils.createServiceInstance(hostInfo);
                vmwareHost = VcloudUtils.createHostSystem(host.getMorId(), si);
                condition = VcloudUtils.resolveCondition(vmwareHost);
            } catch (Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }

            if(condition == Hierarchical.CONDITION.NORMAL) {
                try{
                    final VirtualCenter vc = gr.reattach(host.getVirtualCenter());
                    final VcloudDiscoveryItem di = gr.reattach( info.getTwo());
                    // The virtual center and discovery item are reattached again here so the
                    // update context for hostService.store is built from them.
                    final DiscoveryContext discoveryContext = new UpdateDiscoveryContext(di, vc.getVcloudDirector());
                    // setup VCloud
                    vCloudService = VcloudUtils.createVcloudService(di);
                    HostRecord rec = vCloudService.getHostByUuid(host.getUuid());
                    hostService.store(rec, discoveryContext);
                } catch (Throwable t) {
                    markAs(host, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VcloudDiscoveryServiceException(t);
                }
            } else {
                markAs(host, condition);
            }
        } catch(VcloudDiscoveryServiceException t) {
            throw t;
        } catch(Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            // Close failures on the vCloud service are logged so they cannot replace an earlier
            // exception; the ServiceInstance is closed whenever it was created.
            if(vCloudService != null) {
                try {
                    vCloudService.close();
                } catch(Throwable t) {
                    alerter.error(t);
                }
            }

            if(si != null) {
                si.close();
            }
        }
    }

    /**
     * Inside gr.write, reattaches the host to get a managed copy, stamps the current time as its
     * update time together with the new condition, and saves it.
     */
    private void markAs(final Host host, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(()-> {
            final Host esxHost = gr.reattach(host);
            esxHost.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
            gr.save(esxHost);
        });
    }
}
