package com.company.product.api.hypervisors.vmware.discovery;

import com.company.product.api.hypervisors.vmware.discovery.dto.CreateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.GetVmwareDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.UpdateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;

/**
 * The console's vCenter servers and standalone ESXi hosts: listing, adding, editing and rolling
 * back an edit.
 */
public interface VmwareDiscovery {

    GetVmwareDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmwareDiscoveryException;

    VmwareDiscoveryItemDto getDiscoveryItem(Long id) throws VmwareDiscoveryException;

    void updateLastViewed(Long id) throws VmwareDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(CreateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException;

    void update(UpdateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException;

    void rollback(String vid) throws VmwareDiscoveryException;
}
