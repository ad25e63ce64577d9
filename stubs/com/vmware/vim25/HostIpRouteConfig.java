// Stand-in for the VMware vSphere Web Services SDK data object of the same name (no registry serves the
// SDK fork this program is written against). A plain bean: the in-memory vSphere stand-in fills it in.
package com.vmware.vim25;

/** Default gateway of a host */
public class HostIpRouteConfig {

    private String defaultGateway;

    private String gatewayDevice;

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getGatewayDevice() {
        return gatewayDevice;
    }

    public void setGatewayDevice(String gatewayDevice) {
        this.gatewayDevice = gatewayDevice;
    }
}
