/*
 * Carries the inputs for accounting one Proxmox virtual machine configuration against a host and
 * discovery item. It is a mutable request whose Lombok-generated setters return the request, so
 * calls can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = false, level = PRIVATE)
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    ProxmoxHost host;
    boolean isReplica;
    StopListener stopListener;
    private VirtualMachineConfig vm;
    private ProxmoxDiscoveryItem di;

    /**
     * Fills only the three core references. isReplica stays false and stopListener stays null
     * until they are set through the chained setters.
     */
    public AccountVirtualMachineRequest(VirtualMachineConfig vm, ProxmoxHost host, ProxmoxDiscoveryItem di) {
        this.vm = vm;
        this.host = host;
        this.di = di;
    }

}
