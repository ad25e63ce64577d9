package com.company.product.hypervisors.vcloud.plugin;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterAware;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.model.Identifiable;

import org.springframework.stereotype.Service;

/**
 * Turns stored Cloud Director objects into what the plugins are given: the backing vCenter as a
 * VMware host, and where a recovered VM or network goes.
 */
@Service
public class VcloudPluginDtoHelperService {

    /**
     * The backing vCenter as the VMware plugin reaches it.
     */
    public VmwareHypervisorHostInfo toPluginType(VcloudHypervisorHostInfo hostInfo) {
        if (hostInfo == null) {
            return null;
        }
        return new VmwareHypervisorHostInfo(hostInfo.getName(), hostInfo.getHost(), hostInfo.getPort(),
                hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * Where data goes on the target: the backing vCenter of the target location and the MOR ids
     * the location gives (the resource pool of a VDC or vApp, a host, a datastore). The target must
     * be loaded in the caller's session.
     */
    public static TargetHostInfo toPluginType(Identifiable targetLu, VcloudDiscoveryItem di) {
        TargetHostInfo info = new TargetHostInfo();
        VirtualCenter vc = targetLu instanceof VirtualCenterAware aware ? aware.getVirtualCenter() : null;
        info.setHostInfo(vc != null ? VcloudUtils.createHostInfo(vc) : VcloudUtils.createHostInfo(di));
        VirtualDatacenter vdc = targetLu instanceof VirtualDatacenter v ? v : targetLu instanceof Vapp vapp ? vapp.getVdc() : null;
        if (vdc != null) {
            info.setResourcePoolMorId(vdc.getResourcePoolMorId());
        }
        if (targetLu instanceof Host host) {
            info.setHostMorId(host.getMorId());
        }
        if (targetLu instanceof Datastore datastore) {
            info.setDatastoreMorId(datastore.getMorId());
        }
        return info;
    }
}
