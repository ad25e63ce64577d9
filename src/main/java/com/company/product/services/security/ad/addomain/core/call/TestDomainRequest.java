/*
 * Request to test a domain connection, holding connection details and the integrated groups
 * string. The setters are written by hand and return this, so they chain like the Lombok-built
 * requests.
 */
package com.company.product.services.security.ad.addomain.core.call;

public class TestDomainRequest {
    private AdDomainConnectionInfo connectInfo;
    private String integratedGroups;

    public AdDomainConnectionInfo getConnectInfo() {
        return connectInfo;
    }

    public TestDomainRequest setConnectInfo(AdDomainConnectionInfo connectInfo) {
        this.connectInfo = connectInfo;
        return this;
    }

    public String getIntegratedGroups() {
        return integratedGroups;
    }

    public TestDomainRequest setIntegratedGroups(String integratedGroups) {
        this.integratedGroups = integratedGroups;
        return this;
    }

    /**
     * connectInfo is rendered by AdDomainConnectionInfo.toString, which leaves out the domain id
     * and runs the password through RenderingUtils.
     */
    @Override
    public String toString() {
        return "TestDomainRequest{" +
                "\nconnectInfo=" + connectInfo +
                ",\n integratedGroups='" + integratedGroups + '\'' +
                '}';
    }
}
