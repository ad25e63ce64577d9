// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** An object with this name exists */
public class AlreadyExists extends MethodFault {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
