package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of every AWS discovery item, one after the other.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
