// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A VM on the host, read from the in-memory inventory. Power operations change its run-time
 * state at once; VMware Tools count as running while the VM is powered on.
 */
public class VirtualMachine extends ManagedEntity {

    public VirtualMachine(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    private VsphereInventory.VmRecord record() {
        return VsphereInventory.vm(getServerConnection().getIp(), getMOR().getValue());
    }

    @Override
    public String getName() {
        return record().config.getName();
    }

    public VirtualMachineConfigInfo getConfig() {
        return record().config;
    }

    public VirtualMachineRuntimeInfo getRuntime() {
        return record().runtime;
    }

    /**
     * @return the snapshots, or null when the VM has none
     */
    public VirtualMachineSnapshotInfo getSnapshot() {
        return record().snapshot;
    }

    private boolean poweredOn() {
        return record().runtime.getPowerState() == VirtualMachinePowerState.POWERED_ON;
    }

    public GuestInfo getGuest() {
        VsphereInventory.VmRecord record = record();
        VsphereInventory.EntityRecord entity = entity();
        GuestInfo guest = new GuestInfo();
        guest.setGuestId(record.config.getGuestId());
        guest.setGuestFullName(entity == null ? record.config.getGuestId() : entity.attribute("guestFullName", record.config.getGuestId()));
        guest.setToolsRunningStatus(poweredOn() ? VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value()
                : VirtualMachineToolsRunningStatus.GUEST_TOOLS_NOT_RUNNING.value());
        guest.setToolsVersionStatus("guestToolsCurrent");
        guest.setToolsStatus(poweredOn() ? "toolsOk" : "toolsNotRunning");
        guest.setGuestState(poweredOn() ? "running" : "notRunning");
        guest.setIpAddress(entity == null ? null : entity.attribute("ipAddress", null));
        guest.setHostName(getName());
        guest.setNet(new com.vmware.vim25.GuestNicInfo[0]);
        // guestNic=mac ip/prefix (a static address), reported only while the guest tools run
        String guestNic = entity == null || !poweredOn() ? null : entity.attribute("guestNic", null);
        if (guestNic != null) {
            String[] nic = guestNic.split("[ /]");
            com.vmware.vim25.NetIpConfigInfoIpAddress address = new com.vmware.vim25.NetIpConfigInfoIpAddress();
            address.setIpAddress(nic[1]);
            address.setPrefixLength(Integer.parseInt(nic[2]));
            address.setOrigin("manual");
            com.vmware.vim25.NetIpConfigInfo ipConfig = new com.vmware.vim25.NetIpConfigInfo();
            ipConfig.setIpAddress(new com.vmware.vim25.NetIpConfigInfoIpAddress[] {address});
            com.vmware.vim25.GuestNicInfo info = new com.vmware.vim25.GuestNicInfo();
            info.setMacAddress(nic[0]);
            info.setIpConfig(ipConfig);
            guest.setNet(new com.vmware.vim25.GuestNicInfo[] {info});
        }
        guest.setIpStack(new com.vmware.vim25.GuestStackInfo[0]);
        // guestDisk=path:capacity:free (bytes), reported only while the guest tools run
        String guestDisk = entity == null || !poweredOn() ? null : entity.attribute("guestDisk", null);
        if (guestDisk != null) {
            int last = guestDisk.lastIndexOf(':');
            int middle = guestDisk.lastIndexOf(':', last - 1);
            com.vmware.vim25.GuestDiskInfo disk = new com.vmware.vim25.GuestDiskInfo();
            disk.setDiskPath(guestDisk.substring(0, middle));
            disk.setCapacity(Long.parseLong(guestDisk.substring(middle + 1, last)));
            disk.setFreeSpace(Long.parseLong(guestDisk.substring(last + 1)));
            guest.setDisk(new com.vmware.vim25.GuestDiskInfo[] {disk});
        }
        return guest;
    }

    /**
     * @throws com.vmware.vim25.ManagedObjectNotFound when the host has no such VM
     */
    public VirtualMachineSummary getSummary() {
        if (entity() == null && !VsphereInventory.host(getServerConnection().getIp()).vms.containsKey(getMOR().getValue())) {
            throw new com.vmware.vim25.ManagedObjectNotFound();
        }
        VsphereInventory.VmRecord record = record();
        VirtualMachineSummary summary = new VirtualMachineSummary();
        summary.setVm(getMOR());
        summary.setRuntime(record.runtime);
        VirtualMachineConfigSummary config = new VirtualMachineConfigSummary();
        config.setName(record.config.getName());
        config.setUuid(record.config.getUuid());
        config.setInstanceUuid(record.config.getInstanceUuid());
        config.setGuestId(record.config.getGuestId());
        config.setVmPathName(record.config.getFiles().getVmPathName());
        summary.setConfig(config);
        return summary;
    }

    /** The resource pool (inventory attribute "resourcePool") the VM takes its resources from. */
    public ResourcePool getResourcePool() {
        VsphereInventory.EntityRecord entity = entity();
        String pool = entity == null ? null : entity.attribute("resourcePool", null);
        return pool == null ? null : new ResourcePool(getServerConnection(), new ManagedObjectReference("ResourcePool", pool));
    }

    /** The datastores named by the VM's "datastores" inventory attribute (comma separated ids). */
    public Datastore[] getDatastores() {
        List<Datastore> result = new ArrayList<>();
        VsphereInventory.EntityRecord entity = entity();
        String list = entity == null ? "" : entity.attribute("datastores", "");
        for (String morId : list.split(",")) {
            if (!morId.isBlank()) {
                result.add(new Datastore(getServerConnection(), new ManagedObjectReference("Datastore", morId.trim())));
            }
        }
        return result.toArray(new Datastore[0]);
    }

    /** Deletes the VM and its files from the host. */
    public Task destroy_Task() {
        VsphereInventory.HostRecord host = VsphereInventory.host(getServerConnection().getIp());
        host.vms.remove(getMOR().getValue());
        host.entities.remove(getMOR().getValue());
        return Task.succeeded(getServerConnection(), "Destroy_Task", null);
    }

    /** Removes the VM from the host's inventory; its files stay on the datastore. */
    public void unregisterVM() {
        VsphereInventory.HostRecord host = VsphereInventory.host(getServerConnection().getIp());
        if (host.vms.remove(getMOR().getValue()) == null) {
            throw new com.vmware.vim25.ManagedObjectNotFound();
        }
        host.entities.remove(getMOR().getValue());
    }

    public Task powerOnVM_Task(HostSystem host) {
        record().runtime.setPowerState(VirtualMachinePowerState.POWERED_ON);
        return Task.succeeded(getServerConnection(), "PowerOnVM_Task", null);
    }

    public Task powerOffVM_Task() {
        record().runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
        return Task.succeeded(getServerConnection(), "PowerOffVM_Task", null);
    }

    /**
     * Asks the guest to shut down; needs VMware Tools, which run only while the VM is on.
     */
    public void shutdownGuest() {
        if (!poweredOn()) {
            throw new ToolsUnavailable();
        }
        record().runtime.setPowerState(VirtualMachinePowerState.POWERED_OFF);
    }

    /**
     * Applies the name and changed-block-tracking parts of a configuration change, and a storage policy: the disks
     * edited with it get the I/O filters its rules ask for, as installed on the host's clusters (the default policy
     * takes them off); other device changes are accepted as they are.
     */
    public Task reconfigVM_Task(VirtualMachineConfigSpec spec) {
        VsphereInventory.VmRecord record = record();
        if (spec.getName() != null) {
            record.config.setName(spec.getName());
        }
        if (spec.getChangeTrackingEnabled() != null) {
            record.config.changeTrackingEnabled = spec.getChangeTrackingEnabled();
        }
        if (spec.getVmProfile() != null) {
            record.properties.put("vmProfile", spec.getVmProfile());
            String host = getServerConnection().getIp();
            List<String> filters = new ArrayList<>();
            if (spec.getVmProfile()[0] instanceof com.vmware.vim25.VirtualMachineDefinedProfileSpec policy) {
                List<String> names = com.vmware.service.SPBMService.filtersOf(host, policy.getProfileId());
                VsphereInventory.host(host).clusterIoFilters.values().forEach(infos -> infos.stream()
                        .filter(info -> names.contains(info.getName()) && !filters.contains(info.getId())).forEach(info -> filters.add(info.getId())));
            }
            List<String> keys = new ArrayList<>();
            for (com.vmware.vim25.VirtualDeviceConfigSpec change : spec.getDeviceChange() == null
                    ? new com.vmware.vim25.VirtualDeviceConfigSpec[0] : spec.getDeviceChange()) {
                for (com.vmware.vim25.VirtualDevice device : record.config.getHardware().getDevice()) {
                    if (device instanceof com.vmware.vim25.VirtualDisk disk && change.getDevice() != null && disk.getKey() == change.getDevice().getKey()) {
                        disk.setIofilter(filters.isEmpty() ? null : filters.toArray(new String[0]));
                        keys.add(String.valueOf(disk.getKey()));
                    }
                }
            }
            record.properties.put("iofilterDisks", filters.isEmpty() ? "" : String.join(",", keys));
        }
        return Task.succeeded(getServerConnection(), "ReconfigVM_Task", null);
    }

    /**
     * Takes a snapshot at once: a new node under the current snapshot (or a new root); the task
     * result is the snapshot's reference.
     */
    public Task createSnapshot_Task(String name, String description, boolean memory, boolean quiesce) {
        VsphereInventory.VmRecord record = record();
        ManagedObjectReference snapshotMor = new ManagedObjectReference("VirtualMachineSnapshot",
                "snapshot-" + VsphereInventory.host(getServerConnection().getIp()).next());
        com.vmware.vim25.VirtualMachineSnapshotTree node = new com.vmware.vim25.VirtualMachineSnapshotTree();
        node.setSnapshot(snapshotMor);
        node.setName(name);
        node.setCreateTime(javax.xml.datatype.DatatypeFactory.newDefaultInstance().newXMLGregorianCalendar(new java.util.GregorianCalendar()));
        node.setChildSnapshotList(new com.vmware.vim25.VirtualMachineSnapshotTree[0]);
        synchronized (record) {
            if (record.snapshot == null) {
                record.snapshot = new VirtualMachineSnapshotInfo();
            }
            com.vmware.vim25.VirtualMachineSnapshotTree[] roots = record.snapshot.getRootSnapshotList();
            com.vmware.vim25.VirtualMachineSnapshotTree[] grown = java.util.Arrays.copyOf(roots, roots.length + 1);
            grown[roots.length] = node;
            record.snapshot.setRootSnapshotList(grown);
        }
        return Task.succeeded(getServerConnection(), "CreateSnapshot_Task", snapshotMor);
    }

    /**
     * Takes a screenshot of the console: a PNG stored on the VM's first datastore; the task result
     * is its "[datastore] path".
     */
    public Task CreateScreenshot_Task() {
        Datastore[] datastores = getDatastores();
        String datastore = datastores.length > 0 ? datastores[0].getName() : "datastore1";
        String path = "[" + datastore + "] " + getName() + "/" + getName() + "-" + VsphereInventory.host(getServerConnection().getIp()).next() + ".png";
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(poweredOn() ? new Color(0, 90, 160) : Color.BLACK);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.drawString(getName() + (poweredOn() ? " - running" : " - powered off"), 20, 240);
        g.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            VsphereInventory.host(getServerConnection().getIp()).datastoreFiles.put(path, out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Task.succeeded(getServerConnection(), "CreateScreenshot_Task", path);
    }
}
