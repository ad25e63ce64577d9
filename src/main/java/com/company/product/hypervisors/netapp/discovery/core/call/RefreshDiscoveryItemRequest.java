/*
 * Carries the NetAppDiscoveryItem to refresh, on top of what AsyncSupportedRequest supplies; the
 * chained setters return the request so calls can be strung together.
 */
package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

	private NetAppDiscoveryItem discoveryItem;
}
