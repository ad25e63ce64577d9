/*
 * Holds the inputs for discovering one VM: the discovery item, the host model, the VM
 * configuration from the Proxmox library, a timestamp and the service for API calls. The setters
 * return this so that they can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class VmDiscoveryRequest
{
    private ProxmoxDiscoveryItem di;
    private ProxmoxHost host;
    private VirtualMachineConfig proxmoxVmConfig;
    private DateTime timestamp;
    private ProxmoxService proxmoxService;

    /**
     * The constructor sets four of the five fields, and proxmoxService stays null until
     * setProxmoxService is called. Because that setter returns this, it can be chained straight
     * onto the constructor call.
     */
    public VmDiscoveryRequest(ProxmoxDiscoveryItem di, ProxmoxHost host, VirtualMachineConfig proxmoxVmConfig, DateTime timestamp) {
        this.di = di;
        this.host = host;
        this.proxmoxVmConfig = proxmoxVmConfig;
        this.timestamp = timestamp;
    }
}
