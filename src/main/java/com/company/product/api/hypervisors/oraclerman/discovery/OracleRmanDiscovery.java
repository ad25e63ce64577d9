/*
 * Console operations on Oracle databases read through RMAN, each throwing the checked
 * OracleRmanDiscoveryException. Unlike the Nutanix and Microsoft 365 counterparts, create returns
 * nothing, so the new item's id is not handed back to the caller.
 */
package com.company.product.api.hypervisors.oraclerman.discovery;

import com.company.product.api.hypervisors.oraclerman.discovery.dto.CreateOracleRmanDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.GetOracleRmanDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.OracleRmanDiscoveryItemDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.UpdateOracleRmanDiscoveryItemRequestDto;

/**
 * Oracle databases (through RMAN) of the console: list, add, edit, roll back and refresh them.
 */
public interface OracleRmanDiscovery {

    GetOracleRmanDiscoveryItemStatesResponseDto getDiscoveryItems() throws OracleRmanDiscoveryException;

    /**
     * Looks an item up by its numeric id, whereas rollback takes the string vid.
     */
    OracleRmanDiscoveryItemDto getDiscoveryItem(Long id) throws OracleRmanDiscoveryException;

    void updateLastViewed(Long id) throws OracleRmanDiscoveryException;

    /**
     * Adds the database and starts its first refresh.
     */
    void create(CreateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException;

    void update(UpdateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException;

    /**
     * Names the item by its vid, not by the Long id that getDiscoveryItem and updateLastViewed
     * use.
     */
    void rollback(String vid) throws OracleRmanDiscoveryException;

    void refreshAll() throws OracleRmanDiscoveryException;
}
