/*
 * Extends DiscoveryItemDto with the storage account, its tenant, client id and secret, and its
 * type; Lombok's callSuper settings make equals, hashCode and toString include the inherited
 * fields.
 */
package com.company.product.api.hypervisors.azure.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An Azure storage account as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class AzureDiscoveryItemDto extends DiscoveryItemDto {

    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE storageAccountType;
    /**
     * Number of blob containers found in the storage account.
     */
    private int azureBlobContainerCount;
}
