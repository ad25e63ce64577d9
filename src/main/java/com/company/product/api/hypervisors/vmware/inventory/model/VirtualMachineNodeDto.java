package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a vSphere VM, with the cluster it runs in and its real-time replication
 * state.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class VirtualMachineNodeDto extends InventoryNodeImpl {

    private String clusterVid;
    private String powerState;
    private boolean template;
    /** Whether the product's storage policy is assigned to the VM's disks. */
    private boolean productStoragePolicyAssigned;

    public VirtualMachineNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
