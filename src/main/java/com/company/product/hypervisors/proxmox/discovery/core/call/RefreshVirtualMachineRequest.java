/*
 * Carries the VM to refresh and a stop listener; Lombok generates getters, chained setters and a
 * constructor that takes both.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one Proxmox VM from its server.
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshVirtualMachineRequest extends AbstractRequest {
    /**
     * The field order sets the argument order of the generated constructor: the VM first, then the
     * stop listener.
     */
    private VirtualMachine virtualMachine;
    private StopListener stopListener;
}
