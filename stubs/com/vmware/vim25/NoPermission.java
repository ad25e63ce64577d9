// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** The session lacks a privilege */
public class NoPermission extends MethodFault {

    private ManagedObjectReference object;

    private String privilegeId;

    public ManagedObjectReference getObject() {
        return object;
    }

    public void setObject(ManagedObjectReference object) {
        this.object = object;
    }

    public String getPrivilegeId() {
        return privilegeId;
    }

    public void setPrivilegeId(String privilegeId) {
        this.privilegeId = privilegeId;
    }
}
