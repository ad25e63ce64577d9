// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

public enum HostSystemConnectionState {
    CONNECTED("connected"),
    NOT_RESPONDING("notResponding"),
    DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String value) {
        this.value = value;
    }

    /** The wire value, as the SDK spells it. */
    public String value() {
        return value;
    }

    public static HostSystemConnectionState fromValue(String value) {
        for (HostSystemConnectionState item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
