package com.company.product.api.hypervisors.proxmox.discovery;

import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemRequestDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

/**
 * The console's Proxmox VE hosts and clusters: listing, adding, editing and rolling back an edit.
 */
public interface ProxmoxDiscovery {

    List<DiscoveryItemDto> getDiscoveryItems() throws ProxmoxDiscoveryException;

    DiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(ProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException;

    /**
     * Edits the item of the request's vid; a connection change starts a refresh that applies it.
     */
    void update(ProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException;

    void rollback(String vid) throws ProxmoxDiscoveryException;
}
