package com.company.product.hypervisors.vmware.transporter.core;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The transporters that stand for the IO filter daemons of real-time replication: one per ESXi
 * host of a cluster the replication service was set up on (per tenant, each tenant's copy of the
 * host has its own). The daemon's pre-shared key is derived from the IO filter's id and a master
 * password both sides know: the vCenter's instance UUID.
 */
@Service
public class VmwareIoFilterDaemonTransporterService {

    /** Port the IO filter daemon listens on in each ESXi host. */
    public static final int IO_FILTER_DAEMON_PORT = 9080;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IOFilterService ioFilterService;

    /**
     * The IO filter daemon transporter of the host, or null when none was set up.
     */
    public TransporterHost getIoFilterDaemonTransporter(EsxHost host) throws Exception {
        if (host == null) {
            return null;
        }
        Long hostId = host.getId();
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                for (TransporterHost th : gr.getMultipleByAttribute(TransporterHost.class, null, "type",
                        TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                    VmwareIoFilterDaemonInfo info = th.getVmwareIoFilterDaemonInfo();
                    if (info != null && info.getEsxHost() != null && Objects.equals(info.getEsxHost().getId(), hostId)) {
                        return (T) th;
                    }
                }
                return null;
            }
        });
    }

    /**
     * The vid of the IO filter daemon transporter to use for a source VM: the given one when set,
     * otherwise the one of the VM's ESXi host (null when there is none).
     */
    public String getIoFilterDaemonTransporterVid(String ioFilterDaemonTransporterVid, String sourceVid) {
        if (ioFilterDaemonTransporterVid != null) {
            return ioFilterDaemonTransporterVid;
        }
        if (sourceVid == null) {
            return null;
        }
        try {
            EsxHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return InventoryUtils.get(gr, sourceVid) instanceof VirtualMachine vm ? (T) vm.getHost() : null;
                }
            });
            TransporterHost th = getIoFilterDaemonTransporter(host);
            return th == null ? null : InventoryTypeService.toVid(th);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new (not yet saved) IO filter daemon transporter for the host; the caller links its daemon
     * info and saves it. An existing transporter is returned as it is.
     */
    public EditTransporterResponse addIoFilterDaemon(EsxHost esxHost, TransporterHost existing) {
        if (existing != null) {
            return new EditTransporterResponse(existing);
        }
        TransporterHost th = new TransporterHost();
        th.setType(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)
                .setName(esxHost.getHostname())
                .setHost(esxHost.getHostname())
                .setPort(IO_FILTER_DAEMON_PORT)
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setRuntimeInfo(new RuntimeInfo())
                .setLocal(false)
                .setMonitorAddressChanges(false)
                .setPreventModification(true)
                .setFirewalled(false)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        return new EditTransporterResponse(th);
    }

    /**
     * The master password of the IO filter daemons of the host's vCenter: its instance UUID (the
     * ESXi host's own UUID for a standalone host).
     */
    public String getMasterPasswordIoFilterFromVcenter(EsxHost esxHost) throws Exception {
        ServiceInstance si = VmwareUtils.createServiceInstance(gr, esxHost, null);
        String instanceUuid = si.getAboutInfo().getInstanceUuid();
        return instanceUuid != null ? instanceUuid : esxHost.getUuid();
    }

    /**
     * The id of the IO filter installed on the host's cluster (the host's UUID when none is
     * known).
     */
    public String getUuidIoFilter(EsxHost esxHost) throws Exception {
        IoFilter ioFilter = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                EsxHost local = gr.reattach(esxHost);
                return local.getCluster() == null ? null : (T) ioFilterService.getByClusterId(local.getCluster());
            }
        });
        return ioFilter != null && ioFilter.getIoFilterId() != null ? ioFilter.getIoFilterId() : esxHost.getUuid();
    }
}
