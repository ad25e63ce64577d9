// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** An argument the host rejected */
public class InvalidArgument extends MethodFault {

    private String invalidProperty;

    public String getInvalidProperty() {
        return invalidProperty;
    }

    public void setInvalidProperty(String invalidProperty) {
        this.invalidProperty = invalidProperty;
    }
}
