// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

public enum HostSystemPowerState {
    POWERED_ON("poweredOn"),
    POWERED_OFF("poweredOff"),
    STAND_BY("standBy"),
    UNKNOWN("unknown");

    private final String value;

    HostSystemPowerState(String value) {
        this.value = value;
    }

    /** The wire value, as the SDK spells it. */
    public String value() {
        return value;
    }

    public static HostSystemPowerState fromValue(String value) {
        for (HostSystemPowerState item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
