/*
 * Pairs discoverItemMasterVid with a tenant UUID; Lombok setters return this request for chaining.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RefreshInventoryTenantRequest {
	private String discoverItemMasterVid;
	private String tenantUuid;
}
