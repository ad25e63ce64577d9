package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one AWS discovery item (account): its regions and what they hold are read again.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private AwsDiscoveryItem discoveryItem;
}
