package com.company.product.hypervisors.vmware.plugin;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns stored VMware objects into what the VMware plugin is given: how to reach a vCenter or
 * ESXi host, where to place a recovered VM, and a transporter with the VM it runs in.
 */
@Service
public class VmwarePluginDtoHelperService {

    @Autowired
    private GenericResolver gr;

    /**
     * How to reach the discovery item's host, including the transporter that relays the
     * connection when one is set.
     */
    public VmwareHypervisorHostInfo toPluginType(VmwareDiscoveryItem di) throws Exception {
        if (di == null) {
            return null;
        }
        VmwareHypervisorHostInfo[] result = new VmwareHypervisorHostInfo[1];
        gr.read(() -> {
            VmwareDiscoveryItem local = gr.reattach(di);
            TransporterHost proxy = VmwareUtils.getProxyTransporter(gr, local);
            result[0] = new VmwareHypervisorHostInfo(local.getName(), local.getHost(), local.getPort(), local.getUsername(),
                    local.getPassword())
                    .setFreeEsx(VmwareUtils.hasEsxFreeLicense(local.getLicenseEditions()))
                    .setProxyHostInfo(proxy == null ? null : PluginDtoHelperService.toPluginType(proxy));
        });
        return result[0];
    }

    /**
     * Where a VM goes on the target: the discovery item's host and the MOR ids of the target
     * location (a host, cluster, resource pool, folder or datastore) and of its datacenter.
     */
    public TargetHostInfo toPluginType(Identifiable targetLu, VmwareDiscoveryItem di) throws Exception {
        TargetHostInfo info = new TargetHostInfo().setHostInfo(toPluginType(di));
        gr.read(() -> {
            Identifiable local = gr.reattach(targetLu);
            if (local instanceof DatacenterAware aware && aware.getDatacenter() != null) {
                Datacenter dc = gr.reattach(aware.getDatacenter());
                info.setDatacenterMorId(dc.getMorId());
            }
            if (local instanceof EsxHost host) {
                info.setHostMorId(host.getMorId());
                if (host.getCluster() != null) {
                    info.setClusterMorId(host.getCluster().getMorId());
                }
            } else if (local instanceof Cluster cluster) {
                info.setClusterMorId(cluster.getMorId());
            } else if (local instanceof ResourcePool pool) {
                info.setResourcePoolMorId(pool.getMorId());
                if (pool.getCluster() != null) {
                    info.setClusterMorId(pool.getCluster().getMorId());
                }
                if (pool.getEsxHost() != null) {
                    info.setHostMorId(pool.getEsxHost().getMorId());
                }
            } else if (local instanceof Folder folder) {
                info.setFolderMorId(folder.getMorId());
            } else if (local instanceof Datastore datastore) {
                info.setDatastoreMorId(datastore.getMorId());
            }
        });
        return info;
    }

    /**
     * A transporter running in a VMware VM: the transporter's address and keys, the VM's MOR id,
     * and whether it can hot-add disks (its VM is on the same vCenter or host as the target).
     */
    public VmwareTransporterHostInfo toPluginType(TransporterHost th, VmwareHypervisorHostInfo vmHostInfo, VirtualMachine vm)
            throws Exception {
        TransporterHostInfo base = PluginDtoHelperService.toPluginType(gr, th);
        if (base == null) {
            return null;
        }
        VmwareTransporterHostInfo info = new VmwareTransporterHostInfo();
        info.setUuid(base.getUuid()).setName(base.getName()).setHost(base.getHost()).setPort(base.getPort())
                .setKey(base.getKey()).setKeyPrevious(base.getKeyPrevious()).setFingerprint(base.getFingerprint())
                .setCertificate(base.getCertificate()).setPresharedKey(base.getPresharedKey())
                .setLoggingLevel(base.getLoggingLevel()).setTransporterHostProxyInfo(base.getTransporterHostProxyInfo())
                .setUseRemoteHostnameResolution(base.isUseRemoteHostnameResolution())
                .setActiveDirectConnect(base.isActiveDirectConnect()).setInternalPort(base.getInternalPort());
        info.setVmMorId(vm == null ? null : vm.getMorId());
        info.setHotAddSupported(vm != null && vmHostInfo != null);
        return info;
    }
}
