// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostIpRouteConfig;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;

/**
 * Network configuration of an ESXi host: gateway ("gateway") and DNS ("dns", "domain") from the
 * host's inventory attributes; standard virtual switches and their port groups. A port group is a
 * network of the host's datacenter (in its network folder) while it exists.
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
        // The gateway device is always vmk0 here, where vSphere reports the host's own routing
        // device.
        route.setGatewayDevice("vmk0");
        info.setIpRouteConfig(route);
        HostDnsConfig dns = new HostDnsConfig();
        dns.setHostName(host == null ? hostMorId : host.name);
        dns.setDomainName(host == null ? null : host.attribute("domain", null));
        String servers = host == null ? null : host.attribute("dns", null);
        dns.setAddress(servers == null ? new String[0] : servers.split(","));
        // Only routing and DNS are filled in, so the switches and port groups this class adds do
        // not appear in the info, unlike vSphere.
        info.setDnsConfig(dns);
        return info;
    }

    public void addVirtualSwitch(String vswitchName, HostVirtualSwitchSpec spec) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        synchronized (record) {
            if (find(record, "HostVirtualSwitch", vswitchName) != null) {
                AlreadyExists fault = new AlreadyExists();
                fault.setName(vswitchName);
                throw fault;
            }
            VsphereInventory.EntityRecord vswitch = new VsphereInventory.EntityRecord("HostVirtualSwitch",
                    "vswitch-" + record.next(), vswitchName, null);
            vswitch.attributes.put("host", hostMorId);
            vswitch.attributes.put("numPorts", String.valueOf(spec == null ? 0 : spec.getNumPorts()));
            record.entities.put(vswitch.morId, vswitch);
        }
    }

    public void removeVirtualSwitch(String vswitchName) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        synchronized (record) {
            VsphereInventory.EntityRecord vswitch = found(find(record, "HostVirtualSwitch", vswitchName), vswitchName);
            for (VsphereInventory.EntityRecord network : record.ofType("Network")) {
                if (hostMorId.equals(network.attributes.get("host")) && vswitchName.equals(network.attributes.get("vswitch"))) {
                    throw new IllegalStateException("The virtual switch " + vswitchName + " still has the port group " + network.name);
                }
            }
            record.entities.remove(vswitch.morId);
        }
    }

    /**
     * Adds the port group to a virtual switch of this host; it shows as a network of the host's
     * datacenter.
     */
    public void addPortGroup(HostPortGroupSpec portgrp) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        synchronized (record) {
            found(find(record, "HostVirtualSwitch", portgrp.getVswitchName()), portgrp.getVswitchName());
            if (findPortGroup(record, portgrp.getName()) != null) {
                AlreadyExists fault = new AlreadyExists();
                fault.setName(portgrp.getName());
                throw fault;
            }
            VsphereInventory.EntityRecord network = new VsphereInventory.EntityRecord("Network",
                    "network-" + record.next(), portgrp.getName(), networkFolder(record));
            network.attributes.put("host", hostMorId);
            network.attributes.put("vswitch", portgrp.getVswitchName());
            network.attributes.put("vlanId", String.valueOf(portgrp.getVlanId()));
            record.entities.put(network.morId, network);
        }
    }

    public void removePortGroup(String pgName) {
        VsphereInventory.HostRecord record = VsphereInventory.host(getServerConnection().getIp());
        synchronized (record) {
            record.entities.remove(found(findPortGroup(record, pgName), pgName).morId);
        }
    }

    private VsphereInventory.EntityRecord find(VsphereInventory.HostRecord record, String type, String name) {
        for (VsphereInventory.EntityRecord entity : record.ofType(type)) {
            if (hostMorId.equals(entity.attributes.get("host")) && entity.name.equals(name)) {
                return entity;
            }
        }
        return null;
    }

    private VsphereInventory.EntityRecord findPortGroup(VsphereInventory.HostRecord record, String name) {
        for (VsphereInventory.EntityRecord network : record.ofType("Network")) {
            if (hostMorId.equals(network.attributes.get("host")) && network.name.equals(name)) {
                return network;
            }
        }
        return null;
    }

    /**
     * A missing switch or port group gives ManagedObjectNotFound naming a HostVirtualSwitch, where
     * vSphere throws a NotFound fault.
     */
    private VsphereInventory.EntityRecord found(VsphereInventory.EntityRecord entity, String name) {
        if (entity == null) {
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(new ManagedObjectReference("HostVirtualSwitch", name));
            throw fault;
        }
        return entity;
    }

    /** The network folder of the datacenter holding this host. */
    private String networkFolder(VsphereInventory.HostRecord record) {
        VsphereInventory.EntityRecord entity = record.entities.get(hostMorId);
        while (entity != null && !"Datacenter".equals(entity.type)) {
            entity = entity.parent == null ? null : record.entities.get(entity.parent);
        }
        if (entity != null) {
            for (VsphereInventory.EntityRecord child : record.children(entity.morId)) {
                if ("Folder".equals(child.type) && "network".equals(child.name)) {
                    return child.morId;
                }
            }
        }
        return null;
    }
}
