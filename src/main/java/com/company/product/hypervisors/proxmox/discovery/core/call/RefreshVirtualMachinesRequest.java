/*
 * Asks for a refresh of a collection of virtual machines and carries a StopListener alongside
 * them. Both fields have chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The only constructor takes the collection and then the listener, in field order.
 */
@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class RefreshVirtualMachinesRequest extends AbstractRequest {
    private Collection<VirtualMachine> virtualMachines;
    private StopListener stopListener;
}
