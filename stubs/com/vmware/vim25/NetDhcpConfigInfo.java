// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** DHCP settings of a guest adapter */
public class NetDhcpConfigInfo {

    private NetDhcpConfigInfoDhcpOptions ipv4;

    private NetDhcpConfigInfoDhcpOptions ipv6;

    public NetDhcpConfigInfoDhcpOptions getIpv4() {
        return ipv4;
    }

    public void setIpv4(NetDhcpConfigInfoDhcpOptions ipv4) {
        this.ipv4 = ipv4;
    }

    public NetDhcpConfigInfoDhcpOptions getIpv6() {
        return ipv6;
    }

    public void setIpv6(NetDhcpConfigInfoDhcpOptions ipv6) {
        this.ipv6 = ipv6;
    }
}
