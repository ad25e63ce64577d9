package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to update {@link NetAppDiscoveryItem}.
 *
 * @see NetAppDiscoveryItem
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateNetAppDiscoveryItemRequest extends CreateNetAppDiscoveryItemRequest {

	/**
	 * Set {@link NetAppDiscoveryItem} to update.
	 */
	private NetAppDiscoveryItem discoveryItem;
}
