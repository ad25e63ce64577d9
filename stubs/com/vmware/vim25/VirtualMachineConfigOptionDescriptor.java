// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A hardware version a host supports */
public class VirtualMachineConfigOptionDescriptor {

    private String key;

    private String description;

    private boolean createSupported;

    private boolean defaultConfigOption;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCreateSupported() {
        return createSupported;
    }

    public void setCreateSupported(boolean createSupported) {
        this.createSupported = createSupported;
    }

    public boolean isDefaultConfigOption() {
        return defaultConfigOption;
    }

    public void setDefaultConfigOption(boolean defaultConfigOption) {
        this.defaultConfigOption = defaultConfigOption;
    }
}
