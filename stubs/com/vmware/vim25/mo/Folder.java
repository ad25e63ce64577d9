// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the inventory.
 */
public class Folder extends ManagedEntity {

    public Folder(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    /** The folder that holds this one, or null when the parent is not a folder. */
    public Folder getFolder() {
        ManagedEntity parent = getParent();
        return parent instanceof Folder folder ? folder : null;
    }

    /** The objects directly inside the folder. */
    public ManagedEntity[] getChildEntity() {
        List<ManagedEntity> result = new ArrayList<>();
        for (VsphereInventory.EntityRecord child : children(null)) {
            result.add(create(getServerConnection(), new ManagedObjectReference(child.type, child.morId)));
        }
        // VMs hang under their resource pool; the folder they are filed in is an attribute.
        for (VsphereInventory.EntityRecord vm : VsphereInventory.host(getServerConnection().getIp()).ofType("VirtualMachine")) {
            if (getMOR().getValue().equals(vm.attributes.get("folder")) && !getMOR().getValue().equals(vm.parent)) {
                result.add(create(getServerConnection(), new ManagedObjectReference(vm.type, vm.morId)));
            }
        }
        return result.toArray(new ManagedEntity[0]);
    }

    /**
     * Registers the VM whose configuration file is at "[datastore] path" on a snapshot datastore the host mounted
     * (resignatureUnresolvedVmfsVolume_Task), filed in this folder, powered off, on the host and in the pool given
     * (else those of the VM it copies): a copy of the VM whose files lie at that path on another datastore, its files
     * on the snapshot datastore. The stand-in has no templates. The task result is the new VM's reference; it fails
     * when the host has no such snapshot datastore or no VM's files lie at that path.
     */
    public Task registerVM_Task(String path, String name, boolean asTemplate, ResourcePool pool, HostSystem host) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        String datastoreName = path.replaceAll("^\\[([^]]*)].*", "$1");
        VsphereInventory.EntityRecord datastore = record.ofType("Datastore").stream().filter(ds -> ds.name.equals(datastoreName)
                && ds.attributes.containsKey("snapshotOf")).findFirst().orElse(null);
        VsphereInventory.EntityRecord copied = record.ofType("VirtualMachine").stream().filter(vm -> {
            String vmPath = vm.attribute("vmPathName", "");
            return !vmPath.startsWith("[" + datastoreName + "]") && vmPath.substring(vmPath.indexOf(']') + 1).equals(path.substring(path.indexOf(']') + 1));
        }).findFirst().orElse(null);
        if (datastore == null || copied == null) {
            return Task.failed(getServerConnection(), "RegisterVM_Task", new com.vmware.vim25.ManagedObjectNotFound(), "File " + path + " was not found");
        }
        String morId = "vm-" + record.next();
        VsphereInventory.addVm(getServerConnection().getIp(), morId, name, copied.morId,
                host == null ? copied.attribute("host", null) : host.getMOR().getValue(), false, null, path, null);
        VsphereInventory.EntityRecord vm = record.entities.get(morId);
        vm.parent = getMOR().getValue();
        vm.attributes.put("folder", getMOR().getValue());
        vm.attributes.put("datastores", datastore.morId);
        if (pool != null) {
            vm.attributes.put("resourcePool", pool.getMOR().getValue());
        }
        return Task.succeeded(getServerConnection(), "RegisterVM_Task", new ManagedObjectReference("VirtualMachine", morId));
    }
}
