package com.company.product.api.hypervisors.azure.discovery;

import com.company.product.api.hypervisors.azure.discovery.dto.AzureDiscoveryItemDto;
import com.company.product.api.hypervisors.azure.discovery.dto.CreateAzureDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.azure.discovery.dto.GetAzureDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.azure.discovery.dto.UpdateAzureDiscoveryItemRequestDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;

import java.util.List;

/**
 * Azure storage accounts of the console: add, edit, roll back and list them.
 */
public interface AzureDiscovery {

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException;

    void update(UpdateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException;

    /**
     * What an edit would affect.
     */
    List<OperationCheckResponseDto> canEdit(UpdateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException;

    void rollback(String vid) throws AzureDiscoveryException;

    GetAzureDiscoveryItemStatesResponseDto getDiscoveryItems() throws AzureDiscoveryException;

    AzureDiscoveryItemDto getDiscoveryItem(Long id) throws AzureDiscoveryException;
}
