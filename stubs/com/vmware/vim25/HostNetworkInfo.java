// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Network configuration of an ESXi host */
public class HostNetworkInfo {

    private HostIpRouteConfig ipRouteConfig;

    private HostDnsConfig dnsConfig;

    public HostIpRouteConfig getIpRouteConfig() {
        return ipRouteConfig;
    }

    public void setIpRouteConfig(HostIpRouteConfig ipRouteConfig) {
        this.ipRouteConfig = ipRouteConfig;
    }

    public HostDnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(HostDnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }
}
