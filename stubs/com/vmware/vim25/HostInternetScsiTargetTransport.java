// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** An iSCSI target transport */
public class HostInternetScsiTargetTransport extends HostTargetTransport {

    private String iScsiName;

    private String iScsiAlias;

    private String[] address;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }

    public String getIScsiAlias() {
        return iScsiAlias;
    }

    public void setIScsiAlias(String iScsiAlias) {
        this.iScsiAlias = iScsiAlias;
    }

    public String[] getAddress() {
        return address;
    }

    public void setAddress(String[] address) {
        this.address = address;
    }
}
