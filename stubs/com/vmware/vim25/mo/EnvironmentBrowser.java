// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;

/**
 * What virtual hardware a compute resource can run. The hardware versions come from the
 * owner's inventory attribute "hwVersions" (comma separated, e.g. "vmx-19,vmx-20,vmx-21").
 */
public class EnvironmentBrowser extends ManagedObject {

    private final String owner;

    public EnvironmentBrowser(ServerConnection serverConnection, ManagedObjectReference mor, String owner) {
        super(serverConnection, mor);
        this.owner = owner;
    }

    public VirtualMachineConfigOptionDescriptor[] queryConfigOptionDescriptor() {
        VsphereInventory.EntityRecord entity = VsphereInventory.entity(getServerConnection().getIp(), owner);
        String versions = entity == null ? "vmx-19,vmx-20,vmx-21" : entity.attribute("hwVersions", "vmx-19,vmx-20,vmx-21");
        String[] keys = versions.split(",");
        VirtualMachineConfigOptionDescriptor[] result = new VirtualMachineConfigOptionDescriptor[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new VirtualMachineConfigOptionDescriptor();
            result[i].setKey(keys[i].trim());
            result[i].setCreateSupported(true);
            result[i].setDefaultConfigOption(i == keys.length - 1);
        }
        return result;
    }
}
