/*
 * Builds the vCloud inventory search query by passing the "vcloud_DiscoveryItems" source, the
 * vCloud hypervisor type, a null third argument and the search text to the shared
 * buildQueryTemplate.
 */
package com.company.product.hypervisors.vcloud.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryVcloudQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("vcloud_DiscoveryItems", CommonConstants.HvType.VCLOUD, null, searchText);
    }

}
