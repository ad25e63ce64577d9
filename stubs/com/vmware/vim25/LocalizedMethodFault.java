// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** A fault with its localized message */
public class LocalizedMethodFault {

    private MethodFault fault;

    private String localizedMessage;

    public MethodFault getFault() {
        return fault;
    }

    public void setFault(MethodFault fault) {
        this.fault = fault;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
