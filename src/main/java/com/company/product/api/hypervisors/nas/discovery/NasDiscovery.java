package com.company.product.api.hypervisors.nas.discovery;

import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;

/**
 * NAS file shares of the console: list, add, edit, roll back and refresh them.
 */
public interface NasDiscovery {

    GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException;

    NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException;

    /**
     * Adds the file share and starts its first refresh; returns its id.
     */
    Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;

    void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException;

    void rollback(String vid) throws NasDiscoveryException;

    void refreshAll() throws NasDiscoveryException;
}
