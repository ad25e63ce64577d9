/*
 * Carries the one discovery item to refresh, together with the async and skip-on-lock-fail options
 * inherited from AsyncSupportedRequest; the Lombok setter for the item returns the request for
 * chaining.
 */
package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Refresh one discovery item (re-read its inventory from the platform).
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RefreshRequest extends AsyncSupportedRequest {

    private DiscoveryItem discoveryItem;
}
