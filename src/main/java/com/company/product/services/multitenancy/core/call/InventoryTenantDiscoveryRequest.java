/*
 * Carries a tenant UUID, current and previous discovery node lists, and a refresh flag; Lombok
 * setters return the object for chaining.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class InventoryTenantDiscoveryRequest {
	private String tenantUuid;
	private List discoverNodes;
	private List oldDiscoverNodes;
	private boolean refreshFromMaster;

	@Override
	public String toString() {
		return "InventoryTenantDiscoveryRequest{" +
				"tenantUuid='" + tenantUuid + '\'' +
				", discoverNodes=" + discoverNodes +
				", oldDiscoverNodes=" + oldDiscoverNodes +
				", refreshFromMaster=" + refreshFromMaster +
				'}';
	}
}
