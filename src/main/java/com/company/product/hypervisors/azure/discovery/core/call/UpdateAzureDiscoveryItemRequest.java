package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of an Azure account. A null client secret keeps the stored one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateAzureDiscoveryItemRequest extends CreateAzureDiscoveryItemRequest {

    private AzureDiscoveryItem discoveryItem;
}
