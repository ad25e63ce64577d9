/*
 * Supplies the NAS inventory search query by passing searchText to the shared template, with
 * "nas_DiscoveryItems", the NAS hypervisor type and a null third argument.
 */
package com.company.product.hypervisors.nas.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryNasQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("nas_DiscoveryItems", CommonConstants.HvType.NAS, null, searchText);
    }
}
