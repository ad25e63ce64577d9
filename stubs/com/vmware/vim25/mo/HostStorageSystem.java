// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage devices of an ESXi host: one software iSCSI adapter (vmhba64) whose static targets the
 * program may add or remove.
 */
public class HostStorageSystem extends ManagedObject {

    /** Static targets of the software iSCSI adapter, per host (key "vcenter|hostMorId"). */
    private static final Map<String, List<HostInternetScsiHbaStaticTarget>> STATIC_TARGETS = new ConcurrentHashMap<>();

    private final String hostMorId;

    public HostStorageSystem(ServerConnection serverConnection, ManagedObjectReference mor, String hostMorId) {
        super(serverConnection, mor);
        this.hostMorId = hostMorId;
    }

    private List<HostInternetScsiHbaStaticTarget> targets() {
        return STATIC_TARGETS.computeIfAbsent(getServerConnection().getIp() + "|" + hostMorId, k -> new ArrayList<>());
    }

    public HostStorageDeviceInfo getStorageDeviceInfo() {
        HostInternetScsiHba hba = new HostInternetScsiHba();
        hba.setKey("key-vim.host.InternetScsiHba-vmhba64");
        hba.setDevice("vmhba64");
        hba.setModel("iSCSI Software Adapter");
        hba.setStatus("online");
        hba.setIScsiName("iqn.1998-01.com.vmware:" + hostMorId);
        synchronized (targets()) {
            hba.setConfiguredStaticTarget(targets().toArray(new HostInternetScsiHbaStaticTarget[0]));
        }
        HostStorageDeviceInfo info = new HostStorageDeviceInfo();
        info.setHostBusAdapter(new HostHostBusAdapter[]{hba});
        info.setScsiLun(new ScsiLun[0]);
        HostScsiTopology topology = new HostScsiTopology();
        HostScsiTopologyInterface adapter = new HostScsiTopologyInterface();
        adapter.setKey("key-vim.host.ScsiTopology.Interface-vmhba64");
        adapter.setAdapter(hba.getKey());
        adapter.setTarget(new com.vmware.vim25.HostScsiTopologyTarget[0]);
        topology.setAdapter(new HostScsiTopologyInterface[]{adapter});
        info.setScsiTopology(topology);
        return info;
    }

    public void addInternetScsiStaticTargets(String iScsiHbaDevice, HostInternetScsiHbaStaticTarget[] targets) {
        synchronized (targets()) {
            targets().addAll(Arrays.asList(targets));
        }
    }

    public void removeInternetScsiStaticTargets(String iScsiHbaDevice, HostInternetScsiHbaStaticTarget[] targets) {
        synchronized (targets()) {
            for (HostInternetScsiHbaStaticTarget target : targets) {
                targets().removeIf(t -> java.util.Objects.equals(t.getIScsiName(), target.getIScsiName())
                        && java.util.Objects.equals(t.getAddress(), target.getAddress()));
            }
        }
    }
}
