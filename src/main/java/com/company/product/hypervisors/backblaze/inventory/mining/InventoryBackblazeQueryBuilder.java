/*
 * Builds the inventory search query for Backblaze discovery items by passing the
 * "backblaze_DiscoveryItems" source, the BACKBLAZE hypervisor type, a null third argument and the
 * user's search text to buildQueryTemplate.
 */
package com.company.product.hypervisors.backblaze.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryBackblazeQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {

        return buildQueryTemplate("backblaze_DiscoveryItems", CommonConstants.HvType.BACKBLAZE, null, searchText);
    }
}
