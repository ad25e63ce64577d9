package com.company.product.api.hypervisors.netapp.discovery;

import com.company.product.api.hypervisors.netapp.discovery.dto.NetAppDiscoveryItemRequestDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

/**
 * The console's NetApp clusters: listing, adding, editing and rolling back an edit.
 */
public interface NetAppDiscovery {

    List<DiscoveryItemDto> getDiscoveryItems() throws NetAppDiscoveryException;

    DiscoveryItemDto getDiscoveryItem(Long id) throws NetAppDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(NetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException;

    void update(NetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException;

    void rollback(String vid) throws NetAppDiscoveryException;
}
