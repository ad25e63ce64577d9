package com.company.product.api.hypervisors.vcloud.discovery;

import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemRequestDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;

import java.util.List;

/**
 * The console's Cloud Director servers: listing, adding, editing and rolling back an edit,
 * and the vCenters behind one.
 */
public interface VcloudDiscovery {

    List<DiscoveryItemDto> getDiscoveryItems() throws VcloudDiscoveryException;

    DiscoveryItemDto getDiscoveryItem(Long id) throws VcloudDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException;

    void update(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException;

    void rollback(String vid) throws VcloudDiscoveryException;

    /**
     * The vCenters the Cloud Director (given by the request, or the stored item of its vid) is attached to.
     */
    GetVirtualCentersResponse getVirtualCenters(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException;
}
