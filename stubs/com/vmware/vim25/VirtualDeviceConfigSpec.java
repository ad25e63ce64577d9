// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** One device change of a VM */
public class VirtualDeviceConfigSpec {

    private VirtualDeviceConfigSpecOperation operation;

    private String fileOperation;

    private VirtualDevice device;

    private VirtualMachineProfileSpec[] profile;

    public VirtualDeviceConfigSpecOperation getOperation() {
        return operation;
    }

    public void setOperation(VirtualDeviceConfigSpecOperation operation) {
        this.operation = operation;
    }

    public String getFileOperation() {
        return fileOperation;
    }

    public void setFileOperation(String fileOperation) {
        this.fileOperation = fileOperation;
    }

    public VirtualDevice getDevice() {
        return device;
    }

    public void setDevice(VirtualDevice device) {
        this.device = device;
    }

    public VirtualMachineProfileSpec[] getProfile() {
        return profile;
    }

    public void setProfile(VirtualMachineProfileSpec[] profile) {
        this.profile = profile;
    }
}
