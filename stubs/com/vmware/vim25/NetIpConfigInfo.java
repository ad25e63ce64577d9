// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** IP configuration of a guest adapter */
public class NetIpConfigInfo {

    private NetIpConfigInfoIpAddress[] ipAddress;

    private NetDhcpConfigInfo dhcp;

    private Boolean autoConfigurationEnabled;

    public NetIpConfigInfoIpAddress[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(NetIpConfigInfoIpAddress[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public NetDhcpConfigInfo getDhcp() {
        return dhcp;
    }

    public void setDhcp(NetDhcpConfigInfo dhcp) {
        this.dhcp = dhcp;
    }

    public Boolean getAutoConfigurationEnabled() {
        return autoConfigurationEnabled;
    }

    public void setAutoConfigurationEnabled(Boolean autoConfigurationEnabled) {
        this.autoConfigurationEnabled = autoConfigurationEnabled;
    }
}
