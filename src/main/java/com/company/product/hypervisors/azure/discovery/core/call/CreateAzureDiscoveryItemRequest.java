package com.company.product.hypervisors.azure.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new Azure storage account, reached through an application (client id and secret) of a
 * tenant.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateAzureDiscoveryItemRequest {

    private String name;
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
}
