package com.company.product.api.hypervisors.physical.discovery;

import com.company.product.api.hypervisors.physical.discovery.dto.CreatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.GetPhysicalDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.UpdatePhysicalDiscoveryItemRequestDto;

import java.io.File;

/**
 * The console's physical machines: adding machines (one item per host name or address), editing,
 * rolling back an edit, refreshing, the agent installer and browsing a machine's folders.
 */
public interface PhysicalDiscovery {

    GetPhysicalDiscoveryItemStatesResponseDto getDiscoveryItems() throws PhysicalDiscoveryException;

    PhysicalDiscoveryItemDto getDiscoveryItem(Long id) throws PhysicalDiscoveryException;

    void updateLastViewed(Long id) throws PhysicalDiscoveryException;

    /**
     * The host may list several host names or addresses (comma separated); each gets its own item.
     */
    void create(CreatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException;

    void update(UpdatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException;

    void rollback(String vid) throws PhysicalDiscoveryException;

    void refreshAll() throws PhysicalDiscoveryException;

    File downloadPhysicalAgentInstaller(boolean isWindowsOs) throws PhysicalDiscoveryException;

    /**
     * The folders under parentFolder on the machine of sourceVid (a machine or its discovery item).
     */
    FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryException;
}
