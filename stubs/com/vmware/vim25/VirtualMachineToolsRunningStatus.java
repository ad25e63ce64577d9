// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

public enum VirtualMachineToolsRunningStatus {
    GUEST_TOOLS_NOT_RUNNING("guestToolsNotRunning"),
    GUEST_TOOLS_RUNNING("guestToolsRunning"),
    GUEST_TOOLS_EXECUTING_SCRIPTS("guestToolsExecutingScripts");

    private final String value;

    VirtualMachineToolsRunningStatus(String value) {
        this.value = value;
    }

    /** The wire value, as the SDK spells it. */
    public String value() {
        return value;
    }

    public static VirtualMachineToolsRunningStatus fromValue(String value) {
        for (VirtualMachineToolsRunningStatus item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
