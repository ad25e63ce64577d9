// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The name is taken */
public class DuplicateName extends MethodFault {

    private String name;

    private ManagedObjectReference object;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ManagedObjectReference getObject() {
        return object;
    }

    public void setObject(ManagedObjectReference object) {
        this.object = object;
    }
}
