/*
 * Builds the inventory search query for Wasabi by filling the shared template with the
 * discovery-item source name, the Wasabi hypervisor type and the user's search text.
 */
package com.company.product.hypervisors.wasabi.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.inventory.mining.InventoryHypervisorQueryBuilder;

public class InventoryWasabiQueryBuilder implements InventoryHypervisorQueryBuilder {

	@Override
	public String buildQuery(final String searchText) {
		return buildQueryTemplate("wasabi_DiscoveryItems", CommonConstants.HvType.WASABI, null, searchText);
	}
}
