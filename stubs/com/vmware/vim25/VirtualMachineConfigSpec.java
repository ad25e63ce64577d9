// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Changes to a VM's configuration */
public class VirtualMachineConfigSpec {

    private String name;

    private String annotation;

    private VirtualDeviceConfigSpec[] deviceChange;

    private VirtualMachineProfileSpec[] vmProfile;

    private OptionValue[] extraConfig;

    private Boolean changeTrackingEnabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public VirtualDeviceConfigSpec[] getDeviceChange() {
        return deviceChange;
    }

    public void setDeviceChange(VirtualDeviceConfigSpec[] deviceChange) {
        this.deviceChange = deviceChange;
    }

    public VirtualMachineProfileSpec[] getVmProfile() {
        return vmProfile;
    }

    public void setVmProfile(VirtualMachineProfileSpec[] vmProfile) {
        this.vmProfile = vmProfile;
    }

    public OptionValue[] getExtraConfig() {
        return extraConfig;
    }

    public void setExtraConfig(OptionValue[] extraConfig) {
        this.extraConfig = extraConfig;
    }

    public Boolean getChangeTrackingEnabled() {
        return changeTrackingEnabled;
    }

    public void setChangeTrackingEnabled(Boolean changeTrackingEnabled) {
        this.changeTrackingEnabled = changeTrackingEnabled;
    }
}
