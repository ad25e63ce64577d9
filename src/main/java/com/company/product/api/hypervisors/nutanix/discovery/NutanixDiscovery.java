package com.company.product.api.hypervisors.nutanix.discovery;

import com.company.product.api.hypervisors.nutanix.discovery.dto.CreateNutanixDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.GetNutanixDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.NutanixDiscoveryItemDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.UpdateNutanixDiscoveryItemRequestDto;

/**
 * The console's Nutanix clusters: listing, adding, editing and rolling back an edit.
 */
public interface NutanixDiscovery {

    GetNutanixDiscoveryItemStatesResponseDto getDiscoveryItems() throws NutanixDiscoveryException;

    NutanixDiscoveryItemDto getDiscoveryItem(Long id) throws NutanixDiscoveryException;

    void updateLastViewed(Long id) throws NutanixDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(CreateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException;

    void update(UpdateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException;

    void rollback(String vid) throws NutanixDiscoveryException;

    void refreshAll() throws NutanixDiscoveryException;
}
