/*
 * Builds the inventory search query for Oracle RMAN discovery items by passing a fixed source
 * name, the ORACLERMAN hypervisor type and the search text to the shared query template.
 */
package com.company.product.hypervisors.oraclerman.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryOracleRmanQueryBuilder implements InventoryHypervisorQueryBuilder {
	/*
	 * @see com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder#
	 * buildQuery (java.lang.String)
	 */
	@Override
	public String buildQuery(final String searchText) {
		return buildQueryTemplate("oraclerman_DiscoveryItems", CommonConstants.HvType.ORACLERMAN, null, searchText);
	}
}
