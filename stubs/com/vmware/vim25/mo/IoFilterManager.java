// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.IoFilterHostIssue;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDiskId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs, upgrades and removes I/O filters (VIBs) on the clusters of the in-memory host. A VIB
 * URL ".../nbrfilter-1.2.3.vib" gives the filter name "nbrfilter", version "1.2.3" and id
 * "VMW_bootbank_nbrfilter_1.2.3"; an offline bundle named in the inventory (IoFilterBundle lines)
 * gives the VIB it holds. Operations finish at once without host issues.
 */
public class IoFilterManager {

    /** The last operation per cluster (key "vcenter|clusterMorId"). */
    private static final Map<String, String> LAST_OPERATION = new ConcurrentHashMap<>();

    private final ServerConnection serverConnection;

    public IoFilterManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public ClusterIoFilterInfo[] queryIoFilterInfo(ComputeResource cluster) {
        return VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue()).toArray(new ClusterIoFilterInfo[0]);
    }

    public Task installIoFilter_Task(String vibUrl, ComputeResource cluster) {
        ClusterIoFilterInfo info = fromVib(vibUrl, "install");
        List<ClusterIoFilterInfo> filters = VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue());
        filters.removeIf(existing -> existing.getName().equals(info.getName()));
        filters.add(info);
        for (HostSystem host : cluster.getHosts()) {
            List<HostIoFilterInfo> hostFilters = VsphereInventory.hostIoFilters(serverConnection.getIp(), host.getMOR().getValue());
            hostFilters.removeIf(existing -> existing.getName().equals(info.getName()));
            hostFilters.add(toHostInfo(info));
        }
        LAST_OPERATION.put(key(cluster), "install");
        return Task.succeeded(serverConnection, "InstallIoFilter_Task", info.getId());
    }

    public Task upgradeIoFilter_Task(String filterId, ComputeResource cluster, String vibUrl) {
        ClusterIoFilterInfo current = find(filterId, cluster);
        if (current == null) {
            return Task.failed(serverConnection, "UpgradeIoFilter_Task", new com.vmware.vim25.InvalidArgument(),
                    "I/O filter " + filterId + " is not installed");
        }
        ClusterIoFilterInfo upgraded = fromVib(vibUrl, "upgrade");
        List<ClusterIoFilterInfo> filters = VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue());
        filters.remove(current);
        filters.add(upgraded);
        for (HostSystem host : cluster.getHosts()) {
            List<HostIoFilterInfo> hostFilters = VsphereInventory.hostIoFilters(serverConnection.getIp(), host.getMOR().getValue());
            hostFilters.removeIf(existing -> existing.getId().equals(filterId));
            hostFilters.add(toHostInfo(upgraded));
        }
        LAST_OPERATION.put(key(cluster), "upgrade");
        return Task.succeeded(serverConnection, "UpgradeIoFilter_Task", upgraded.getId());
    }

    public Task unInstallIoFilter_Task(String filterId, ComputeResource cluster) {
        VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue()).removeIf(f -> f.getId().equals(filterId));
        for (HostSystem host : cluster.getHosts()) {
            VsphereInventory.hostIoFilters(serverConnection.getIp(), host.getMOR().getValue()).removeIf(f -> f.getId().equals(filterId));
        }
        LAST_OPERATION.put(key(cluster), "uninstall");
        return Task.succeeded(serverConnection, "UninstallIoFilter_Task", null);
    }

    /**
     * Both arguments are ignored and a finished, successful task comes back at once, unlike the
     * vSphere API, where this call retries installing the filter on the cluster's hosts that
     * failed.
     */
    public Task resolveInstallationErrorsOnCluster_Task(String filterId, ComputeResource cluster) {
        return Task.succeeded(serverConnection, "ResolveInstallationErrorsOnCluster_Task", null);
    }

    /**
     * The filter id and host are ignored here too, so the call always succeeds at once without
     * touching the host's filter list, unlike the vSphere API, which retries the installation on
     * that host.
     */
    public Task resolveInstallationErrorsOnHost_Task(String filterId, HostSystem host) {
        return Task.succeeded(serverConnection, "ResolveInstallationErrorsOnHost_Task", null);
    }

    /**
     * The problems of the last operation on the cluster; the in-memory host has none.
     */
    public IoFilterQueryIssueResult queryIoFilterIssues(String filterId, ComputeResource cluster) {
        IoFilterQueryIssueResult result = new IoFilterQueryIssueResult();
        result.setOpType(LAST_OPERATION.getOrDefault(key(cluster), "install"));
        result.setHostIssue(new IoFilterHostIssue[0]);
        return result;
    }

    /**
     * The disks of the cluster's VMs that have the filter attached (the VM property
     * "iofilterDisks", a comma separated list of disk keys).
     */
    public VirtualDiskId[] queryDisksUsingFilter(String filterId, ComputeResource cluster) {
        // The filter id and cluster are ignored, so every VM of the host with an "iofilterDisks"
        // property counts, unlike the vSphere API, which returns only the disks in the given
        // cluster that use the given filter.
        List<VirtualDiskId> result = new ArrayList<>();
        for (Map.Entry<String, VsphereInventory.VmRecord> vm : VsphereInventory.host(serverConnection.getIp()).vms.entrySet()) {
            Object disks = vm.getValue().properties.get("iofilterDisks");
            if (disks == null) {
                continue;
            }
            for (String diskKey : disks.toString().split(",")) {
                if (!diskKey.isBlank()) {
                    VirtualDiskId id = new VirtualDiskId();
                    id.setVm(new ManagedObjectReference("VirtualMachine", vm.getKey()));
                    id.setDiskId(Integer.parseInt(diskKey.trim()));
                    result.add(id);
                }
            }
        }
        return result.toArray(new VirtualDiskId[0]);
    }

    private ClusterIoFilterInfo find(String filterId, ComputeResource cluster) {
        for (ClusterIoFilterInfo info : VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue())) {
            if (info.getId().equals(filterId)) {
                return info;
            }
        }
        return null;
    }

    private String key(ComputeResource cluster) {
        return serverConnection.getIp() + "|" + cluster.getMOR().getValue();
    }

    private ClusterIoFilterInfo fromVib(String vibUrl, String opType) {
        String file = vibUrl == null ? "filter" : vibUrl.substring(vibUrl.lastIndexOf('/') + 1);
        if (file.endsWith(".vib")) {
            file = file.substring(0, file.length() - 4);
        }
        int dash = file.indexOf('-');
        String name = dash > 0 ? file.substring(0, dash) : file;
        String version = dash > 0 ? file.substring(dash + 1) : "1.0.0";
        String vendor = "VMW";
        // an offline bundle (zip) holds the VIB the inventory names for it
        for (VsphereInventory.EntityRecord bundle : VsphereInventory.host(serverConnection.getIp()).ioFilterBundles.values()) {
            if (file.startsWith(bundle.morId)) {
                name = bundle.name;
                version = bundle.attribute("version", version);
                vendor = bundle.attribute("vendor", vendor);
            }
        }
        ClusterIoFilterInfo info = new ClusterIoFilterInfo();
        info.setId(vendor + "_bootbank_" + name + "_" + version);
        info.setName(name);
        info.setVersion(version);
        info.setOpType(opType);
        info.setVibUrl(vibUrl);
        return info;
    }

    private static HostIoFilterInfo toHostInfo(ClusterIoFilterInfo info) {
        HostIoFilterInfo hostInfo = new HostIoFilterInfo();
        hostInfo.setId(info.getId());
        hostInfo.setName(info.getName());
        hostInfo.setVersion(info.getVersion());
        hostInfo.setVendor("VMW");
        hostInfo.setType("replication");
        hostInfo.setAvailable(true);
        return hostInfo;
    }
}
