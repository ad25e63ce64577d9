// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.std;

/** Identifies an object by its type and id, e.g. ("VirtualMachine", "vm-42"). */
public class DynamicID {

    private String type;
    private String id;

    public DynamicID() {
    }

    public DynamicID(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return type + ":" + id;
    }
}
