package com.company.product.api.hypervisors.azure.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new Azure storage account; without a name the client id names it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateAzureDiscoveryItemRequestDto {

    private String name;
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
}
