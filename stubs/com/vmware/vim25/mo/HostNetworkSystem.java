// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostIpRouteConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.ManagedObjectReference;

/**
 * Network configuration of an ESXi host: gateway ("gateway") and DNS ("dns", "domain") from the
 * host's inventory attributes.
 */
public class HostNetworkSystem extends ManagedObject {

    private final String hostMorId;

    public HostNetworkSystem(ServerConnection serverConnection, ManagedObjectReference mor, String hostMorId) {
        super(serverConnection, mor);
        this.hostMorId = hostMorId;
    }

    public HostNetworkInfo getNetworkInfo() {
        VsphereInventory.EntityRecord host = VsphereInventory.entity(getServerConnection().getIp(), hostMorId);
        HostNetworkInfo info = new HostNetworkInfo();
        HostIpRouteConfig route = new HostIpRouteConfig();
        route.setDefaultGateway(host == null ? null : host.attribute("gateway", null));
        route.setGatewayDevice("vmk0");
        info.setIpRouteConfig(route);
        HostDnsConfig dns = new HostDnsConfig();
        dns.setHostName(host == null ? hostMorId : host.name);
        dns.setDomainName(host == null ? null : host.attribute("domain", null));
        String servers = host == null ? null : host.attribute("dns", null);
        dns.setAddress(servers == null ? new String[0] : servers.split(","));
        info.setDnsConfig(dns);
        return info;
    }
}
