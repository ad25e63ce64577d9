package com.company.product.services.hypervisor.core.call;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Remove a discovery item (and its inventory). {@code removeTransporters}: also remove the
 * transporters that were added with the item and that nothing else uses; {@code removeAllTransporters}:
 * remove every transporter assigned to the item.
 */
@Getter
@ToString
@AllArgsConstructor
public class RemoveDiscoveryItemRequest {

    private final DiscoveryItem discoveryItem;
    private final boolean removeTransporters;
    private final boolean removeAllTransporters;
}
