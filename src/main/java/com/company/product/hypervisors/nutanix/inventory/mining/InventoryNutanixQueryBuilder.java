/*
 * Builds the Nutanix inventory search query by filling the shared template with the Nutanix
 * discovery-item collection, the Nutanix hypervisor type and null as the third argument.
 */
package com.company.product.hypervisors.nutanix.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryNutanixQueryBuilder implements InventoryHypervisorQueryBuilder {
    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("nutanix_DiscoveryItems", CommonConstants.HvType.NUTANIX, null, searchText);
    }
}
