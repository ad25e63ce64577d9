package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one Cloud Director discovery item: its organizations, VDCs, vApps and VMs are read
 * again and the stored inventory brought in line with them.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private VcloudDiscoveryItem discoveryItem;
}
