/*
 * Builds the Azure inventory search query by passing the "azure_DiscoveryItems" name, the Azure
 * hypervisor type, a null argument and the caller's search text to the inherited
 * buildQueryTemplate.
 */
package com.company.product.hypervisors.azure.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryAzureQueryBuilder implements InventoryHypervisorQueryBuilder {

    @Override
    public String buildQuery(final String searchText) {
        return buildQueryTemplate("azure_DiscoveryItems", CommonConstants.HvType.AZURE, null, searchText);
    }

}
