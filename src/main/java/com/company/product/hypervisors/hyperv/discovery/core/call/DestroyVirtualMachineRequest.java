package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removal of a VM: from the host and the inventory, or from the inventory only.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyVirtualMachineRequest extends AsyncSupportedRequest {

    public enum DESTROY_TYPE {
        /** Power the VM off, delete it from the host and from the inventory. */
        HOST_AND_INVENTORY,
        /** Forget the VM in the inventory only; the host keeps it. */
        INVENTORY_ONLY
    }

    private VirtualMachine virtualMachine;
    private DESTROY_TYPE destroyType = DESTROY_TYPE.HOST_AND_INVENTORY;
}
