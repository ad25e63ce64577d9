// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.vmware.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * VM helpers of the controller library.
 */
public final class Vm {

    private Vm() {
    }

    public static VirtualMachine newObject(String morId, VmwareService service) {
        return new VirtualMachine(service.getServerConnection(), new ManagedObjectReference("VirtualMachine", morId));
    }

    /**
     * Detaches from the VM the disks backed by the given files (disks left hot-added to a
     * transporter VM).
     *
     * @return true when every given disk was found and removed
     */
    public static boolean cleanupHotAdd(String morId, Collection<String> diskPaths, VmwareService service) {
        VirtualMachine vm = newObject(morId, service);
        List<VirtualDevice> kept = new ArrayList<>();
        int removed = 0;
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo backing
                    && diskPaths.contains(backing.getFileName())) {
                removed++;
            } else {
                kept.add(device);
            }
        }
        vm.getConfig().getHardware().setDevice(kept.toArray(new VirtualDevice[0]));
        return removed == diskPaths.size();
    }
}
