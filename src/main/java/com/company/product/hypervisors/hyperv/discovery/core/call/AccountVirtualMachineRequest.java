/*
 * Carries one virtual machine, its discovery item and its host as the input of an
 * asynchronous-capable request. The constructor fixes those three, while the replica flag and the
 * stop listener are set afterwards through their setters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;
import lombok.Setter;

@Getter
public class AccountVirtualMachineRequest extends AsyncSupportedRequest {

    private Msvm_ComputerSystem vm;
    private HypervDiscoveryItem di;
    private HypervHost host;
    /**
     * Lombok names this boolean's accessors isReplica() and setReplica(), dropping the is prefix;
     * it stays false until set.
     */
    @Setter
    private boolean isReplica;
    @Setter
    private StopListener stopListener;

    public AccountVirtualMachineRequest(final Msvm_ComputerSystem vm,
                                        final HypervDiscoveryItem di,
                                        final HypervHost host) {
        this.vm = vm;
        this.di = di;
        this.host = host;
    }
}
