/*
 * Response wrapper returned by AzureDiscovery.getDiscoveryItems, holding one AzureDiscoveryItemDto
 * per account in a Lombok data object.
 */
package com.company.product.api.hypervisors.azure.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Azure accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetAzureDiscoveryItemStatesResponseDto {

    private List<AzureDiscoveryItemDto> items;
}
