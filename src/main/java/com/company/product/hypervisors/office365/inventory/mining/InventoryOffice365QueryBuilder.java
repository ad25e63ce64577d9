/*
 * Supplies the Office 365 inventory search query by passing the discovery item table name, the
 * OFFICE365 type, a null third argument and the search text to the shared query template.
 */
package com.company.product.hypervisors.office365.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryOffice365QueryBuilder implements InventoryHypervisorQueryBuilder
{
    @Override
    public String buildQuery(final String searchText)
    {
        return buildQueryTemplate("office365_DiscoveryItems", CommonConstants.HvType.OFFICE365,
            null, searchText);
    }
}
