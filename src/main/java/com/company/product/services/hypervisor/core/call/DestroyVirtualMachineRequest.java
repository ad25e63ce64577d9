package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Remove a machine: from the platform and the inventory (BOTH, the default) or only from the
 * inventory. With {@code createVolatileObjectOnFailure}, a machine that cannot be removed is kept as a
 * volatile inventory object so that a later run can finish the job.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class DestroyVirtualMachineRequest {

    public enum DESTROY_TYPE {
        BOTH,
        INVENTORY_ONLY
    }

    private VirtualMachine virtualMachine;
    private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;
    private boolean createVolatileObjectOnFailure;

    public DestroyVirtualMachineRequest(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }
}
