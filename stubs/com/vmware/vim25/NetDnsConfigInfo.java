// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** DNS settings of the guest */
public class NetDnsConfigInfo {

    private boolean dhcp;

    private String hostName;

    private String domainName;

    private String[] ipAddress;

    private String[] searchDomain;

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String[] getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String[] ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String[] getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(String[] searchDomain) {
        this.searchDomain = searchDomain;
    }
}
