// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedObjectReference;

/**
 * An ESXi host. Its figures come from the inventory attributes: uuid, vendor, model, cpuModel,
 * cpuMhz, sockets, cores, memory (bytes), version, build, powerState, connectionState,
 * managementIp.
 */
public class HostSystem extends ManagedEntity {

    public HostSystem(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /**
     * @throws com.vmware.vim25.ManagedObjectNotFound when the inventory holds no such host (never had it, or it was removed)
     */
    @Override
    public String getName() {
        if (entity() == null) {
            throw new com.vmware.vim25.ManagedObjectNotFound();
        }
        return super.getName();
    }

    private String attr(String key, String defaultValue) {
        VsphereInventory.EntityRecord entity = entity();
        return entity == null ? defaultValue : entity.attribute(key, defaultValue);
    }

    private AboutInfo product() {
        AboutInfo about = new AboutInfo();
        about.setName("VMware ESXi");
        about.setVendor("VMware, Inc.");
        about.setVersion(attr("version", "8.0.2"));
        about.setBuild(attr("build", "22380479"));
        about.setFullName("VMware ESXi " + about.getVersion() + " build-" + about.getBuild());
        about.setApiType("HostAgent");
        about.setApiVersion(attr("apiVersion", about.getVersion() + ".0"));
        return about;
    }

    public HostListSummary getSummary() {
        HostListSummary summary = new HostListSummary();
        summary.setHost(getMOR());
        HostHardwareSummary hardware = new HostHardwareSummary();
        hardware.setUuid(attr("uuid", getMOR().getValue()));
        hardware.setVendor(attr("vendor", "Generic"));
        hardware.setModel(attr("model", "Generic x86"));
        hardware.setCpuModel(attr("cpuModel", "x86_64"));
        hardware.setCpuMhz(Integer.parseInt(attr("cpuMhz", "2400")));
        hardware.setNumCpuPkgs(Short.parseShort(attr("sockets", "2")));
        hardware.setNumCpuCores(Short.parseShort(attr("cores", "16")));
        // Threads are always taken as twice the cores, whatever the inventory holds, where vSphere
        // reports the host's actual thread count.
        hardware.setNumCpuThreads((short) (hardware.getNumCpuCores() * 2));
        hardware.setMemorySize(Long.parseLong(attr("memory", "137438953472")));
        summary.setHardware(hardware);
        HostRuntimeInfo runtime = new HostRuntimeInfo();
        runtime.setConnectionState(HostSystemConnectionState.fromValue(attr("connectionState", "connected")));
        runtime.setPowerState(HostSystemPowerState.fromValue(attr("powerState", "poweredOn")));
        summary.setRuntime(runtime);
        summary.setConfig(product());
        summary.setManagementServerIp(attr("managementIp", getServerConnection().getIp()));
        return summary;
    }

    public HostConfigInfo getConfig() {
        HostConfigInfo config = new HostConfigInfo();
        config.setHost(getMOR());
        config.setProduct(product());
        config.setNetwork(getHostNetworkSystem().getNetworkInfo());
        config.setStorageDevice(getHostStorageSystem().getStorageDeviceInfo());
        config.setIoFilterInfo(VsphereInventory.hostIoFilters(getServerConnection().getIp(), getMOR().getValue())
                .toArray(new HostIoFilterInfo[0]));
        return config;
    }

    public HostNetworkSystem getHostNetworkSystem() {
        // A new object is made on each call, with a reference built from the host's id, where
        // vSphere takes it from the host's configManager.
        return new HostNetworkSystem(getServerConnection(),
                new ManagedObjectReference("HostNetworkSystem", "networkSystem-" + getMOR().getValue()), getMOR().getValue());
    }

    public HostStorageSystem getHostStorageSystem() {
        return new HostStorageSystem(getServerConnection(),
                new ManagedObjectReference("HostStorageSystem", "storageSystem-" + getMOR().getValue()), getMOR().getValue());
    }

    public HostDatastoreSystem getHostDatastoreSystem() {
        return new HostDatastoreSystem(getServerConnection(),
                new ManagedObjectReference("HostDatastoreSystem", "datastoreSystem-" + getMOR().getValue()), getMOR().getValue());
    }

    public EnvironmentBrowser getEnvironmentBrowser() {
        return new EnvironmentBrowser(getServerConnection(),
                new ManagedObjectReference("EnvironmentBrowser", "envbrowser-" + getMOR().getValue()), getMOR().getValue());
    }

    public Datastore[] getDatastores() {
        java.util.List<Datastore> result = new java.util.ArrayList<>();
        String list = attr("datastores", "");
        for (String morId : list.split(",")) {
            if (!morId.isBlank()) {
                result.add(new Datastore(getServerConnection(), new ManagedObjectReference("Datastore", morId.trim())));
            }
        }
        return result.toArray(new Datastore[0]);
    }

    /**
     * The networks of the host's datacenter that the host reaches: those bound to no host, and the
     * port groups of this host ("host" attribute).
     */
    public Network[] getNetworks() {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        VsphereInventory.EntityRecord datacenter = entity();
        while (datacenter != null && !"Datacenter".equals(datacenter.type)) {
            datacenter = datacenter.parent == null ? null : record.entities.get(datacenter.parent);
        }
        java.util.List<Network> result = new java.util.ArrayList<>();
        for (VsphereInventory.EntityRecord entity : record.entities.values()) {
            if (datacenter != null && ("Network".equals(entity.type) || "DistributedVirtualPortgroup".equals(entity.type))
                    && getMOR().getValue().equals(entity.attribute("host", getMOR().getValue()))) {
                VsphereInventory.EntityRecord up = entity;
                while (up != null && up != datacenter) {
                    up = up.parent == null ? null : record.entities.get(up.parent);
                }
                if (up != null) {
                    result.add(new Network(getServerConnection(), new ManagedObjectReference(entity.type, entity.morId)));
                }
            }
        }
        return result.toArray(new Network[0]);
    }
}
