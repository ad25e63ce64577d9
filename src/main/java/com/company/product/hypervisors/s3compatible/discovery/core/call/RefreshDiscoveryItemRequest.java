/*
 * Service-level request built by the integration's single-item refresh: it extends
 * AsyncSupportedRequest and adds the S3-compatible item to refresh, set through a chaining Lombok
 * setter.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private S3CompatibleDiscoveryItem discoveryItem;
}
