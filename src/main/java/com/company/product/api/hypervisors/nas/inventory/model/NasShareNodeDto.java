package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a file share, with its size, its licensed unit and its transporter.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class NasShareNodeDto extends InventoryNodeImpl {
    private String uuid;
    /** Size in bytes. */
    private long capacity;
    private Set<String> licensedUnitIds;
    private String transporterVid;

    public NasShareNodeDto(String uuid, long capacity, Set<String> licensedUnitIds, String transporterVid) {
        this.uuid = uuid;
        this.capacity = capacity;
        this.licensedUnitIds = licensedUnitIds;
        this.transporterVid = transporterVid;
    }
}
