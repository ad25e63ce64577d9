// Stand-in for the VMware vSphere SDK (vim25 data object) used by the program; no registry serves the
// fork of the SDK the code is written against. Minimal: only the members the job run engine calls.
package com.vmware.vim25;

/**
 * Reference to a managed object on a vSphere host: its type (e.g. "VirtualMachine") and id (e.g. "vm-42").
 */
public class ManagedObjectReference {

    private String type;
    private String value;

    public ManagedObjectReference() {
    }

    public ManagedObjectReference(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedObjectReference other && java.util.Objects.equals(type, other.type) && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
