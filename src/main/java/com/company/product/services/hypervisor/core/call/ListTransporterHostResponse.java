/*
 * Wraps the transporters assigned to a discovery item and derives their vids through
 * InventoryTypeService.toVid.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.ToString;

/**
 * The transporters assigned to a discovery item.
 */
@Getter
@ToString
public class ListTransporterHostResponse {

    private final List<TransporterHost> assignedTransporters;

    public ListTransporterHostResponse(List<TransporterHost> assignedTransporters) {
        // A null list becomes an empty one, so the vid stream below never starts from null.
        this.assignedTransporters = assignedTransporters == null ? new ArrayList<>() : assignedTransporters;
    }

    /**
     * The vids of the assigned transporters.
     */
    public List<String> getAssignedTransporterVids() {
        // Transporters that map to a null vid are dropped, so the result can be shorter than the
        // list; Stream.toList gives an unmodifiable list.
        return assignedTransporters.stream().map(InventoryTypeService::toVid).filter(Objects::nonNull).toList();
    }
}
