// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/** The configuration of a VM: name, guest id and virtual hardware. */
public class VirtualMachineConfigInfo {

    /** vijava-style public field: whether changed block tracking is on. */
    public Boolean changeTrackingEnabled;
    private String uuid;
    private String instanceUuid;
    private String version;
    private OptionValue[] extraConfig;
    private VirtualMachineFileInfo files = new VirtualMachineFileInfo();
    /** Whether the VM is a template; the stand-in has no templates. */
    private boolean template;

    private String name;
    private String guestId;
    private VirtualHardware hardware = new VirtualHardware();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuestId() {
        return guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public VirtualHardware getHardware() {
        return hardware;
    }

    public void setHardware(VirtualHardware hardware) {
        this.hardware = hardware;
    }

    public Boolean getChangeTrackingEnabled() {
        return changeTrackingEnabled;
    }

    public void setChangeTrackingEnabled(Boolean changeTrackingEnabled) {
        this.changeTrackingEnabled = changeTrackingEnabled;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public OptionValue[] getExtraConfig() {
        return extraConfig;
    }

    public void setExtraConfig(OptionValue[] extraConfig) {
        this.extraConfig = extraConfig;
    }

    public VirtualMachineFileInfo getFiles() {
        return files;
    }

    public void setFiles(VirtualMachineFileInfo files) {
        this.files = files;
    }

    public boolean isTemplate() {
        return template;
    }
}
