package com.company.product.api.hypervisors.vmware.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a vSphere cluster, with the state of the product's replication I/O filter on
 * it (installed version, or null when none).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ClusterNodeDto extends InventoryNodeImpl {

    private String ioFilterVersion;
    private String vcenterName;
    private int hostCount;
    /** Whether the installed filter is older than the one the product ships. */
    private boolean upgradeAvailable;

    public ClusterNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
