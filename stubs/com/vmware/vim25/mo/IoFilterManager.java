// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ClusterIoFilterInfo;

/**
 * Answers which I/O filters are installed on a cluster, from the in-memory inventory.
 */
public class IoFilterManager {

    private final ServerConnection serverConnection;

    public IoFilterManager(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    public ClusterIoFilterInfo[] queryIoFilterInfo(ClusterComputeResource cluster) {
        return VsphereInventory.ioFilters(serverConnection.getIp(), cluster.getMOR().getValue()).toArray(new ClusterIoFilterInfo[0]);
    }
}
