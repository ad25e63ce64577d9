package com.company.product.api.hypervisors.hpe3par.discovery;

import com.company.product.api.hypervisors.hpe3par.discovery.dto.Hpe3ParDiscoveryItemRequestDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

/**
 * The console's HPE 3PAR arrays: listing, adding, editing and rolling back an edit.
 */
public interface Hpe3ParDiscovery {

    List<DiscoveryItemDto> getDiscoveryItems() throws Hpe3ParDiscoveryException;

    DiscoveryItemDto getDiscoveryItem(Long id) throws Hpe3ParDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(Hpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException;

    void update(Hpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException;

    void rollback(String vid) throws Hpe3ParDiscoveryException;
}
