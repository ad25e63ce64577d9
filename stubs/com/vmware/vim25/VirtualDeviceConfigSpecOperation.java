// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

public enum VirtualDeviceConfigSpecOperation {
    ADD("add"),
    REMOVE("remove"),
    EDIT("edit");

    private final String value;

    VirtualDeviceConfigSpecOperation(String value) {
        this.value = value;
    }

    /** The wire value, as the SDK spells it. */
    public String value() {
        return value;
    }

    public static VirtualDeviceConfigSpecOperation fromValue(String value) {
        for (VirtualDeviceConfigSpecOperation item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
