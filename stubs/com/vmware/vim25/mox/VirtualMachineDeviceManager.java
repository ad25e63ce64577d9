// Stand-in for the VMware vSphere SDK helper (vim25 mox) used by the program; no registry serves it.
// Works on the in-memory VM of the vim25 managed object stand-in.
package com.vmware.vim25.mox;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds devices to a VM's virtual hardware.
 */
public class VirtualMachineDeviceManager {

    /** a VM has at most four SCSI controllers (bus numbers 0 to 3) */
    private static final int MAX_SCSI_CONTROLLERS = 4;

    private final VirtualMachine vm;

    public VirtualMachineDeviceManager(VirtualMachine vm) {
        this.vm = vm;
    }

    /**
     * How many more SCSI controllers the VM can take.
     */
    public int getAvailableDeviceCountForScsiControllers() {
        int controllers = 0;
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                controllers++;
            }
        }
        return MAX_SCSI_CONTROLLERS - controllers;
    }

    /**
     * Adds SCSI controllers on the free bus numbers, with keys after the highest controller key.
     */
    public void addScsiControllers(int maxDeviceKey, List<Integer> usedBusNumbers, int count, VirtualSCSIController template) {
        List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(vm.getConfig().getHardware().getDevice()));
        int key = maxDeviceKey;
        int added = 0;
        for (int bus = 0; bus < MAX_SCSI_CONTROLLERS && added < count; bus++) {
            if (usedBusNumbers.contains(bus)) {
                continue;
            }
            VirtualSCSIController controller = new VirtualSCSIController();
            controller.setKey(++key);
            controller.setBusNumber(bus);
            devices.add(controller);
            usedBusNumbers.add(bus);
            added++;
        }
        vm.getConfig().getHardware().setDevice(devices.toArray(new VirtualDevice[0]));
    }
}
