/*
 * Describes one network of an organization VDC. VcloudService.getVirtualDatacenters builds one per
 * record of the orgVdcNetwork query for a VDC and appends it to that VdcRecord's list. Each field
 * is the JSON value as text, or null when the record lacks it.
 */
package com.company.product.libs.vcloud.model;

/** An organization VDC network as the query service lists it (numbers as text) */
public class VdcNetworkRecord {

    private String name;

    /**
     * Filled from the record's "href" key.
     */
    private String linkToDetails;

    private String defaultGateway;

    private String netmask;

    private String subnetPrefixLength;

    private String dns1;

    private String dns2;

    private String dnsSuffix;

    /**
     * The IP counts stay text, so free addresses must be derived by parsing: "254" total minus
     * "10" used gives 244.
     */
    private String totalIpCount;

    private String usedIpCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLinkToDetails() {
        return linkToDetails;
    }

    public void setLinkToDetails(String linkToDetails) {
        this.linkToDetails = linkToDetails;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getSubnetPrefixLength() {
        return subnetPrefixLength;
    }

    public void setSubnetPrefixLength(String subnetPrefixLength) {
        this.subnetPrefixLength = subnetPrefixLength;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public void setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
    }

    public String getTotalIpCount() {
        return totalIpCount;
    }

    public void setTotalIpCount(String totalIpCount) {
        this.totalIpCount = totalIpCount;
    }

    public String getUsedIpCount() {
        return usedIpCount;
    }

    public void setUsedIpCount(String usedIpCount) {
        this.usedIpCount = usedIpCount;
    }
}
