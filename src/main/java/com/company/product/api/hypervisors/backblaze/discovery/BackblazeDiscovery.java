package com.company.product.api.hypervisors.backblaze.discovery;

import com.company.product.api.hypervisors.backblaze.discovery.dto.CreateBackblazeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.GetBackblazeDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.UpdateBackblazeDiscoveryItemRequestDto;
import com.company.product.api.model.SelectListItem;

import java.util.List;

/**
 * Backblaze B2 accounts of the console: add, edit, roll back, list and refresh them, and list what
 * they hold for the repository settings.
 */
public interface BackblazeDiscovery {

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateBackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException;

    void update(UpdateBackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException;

    void rollback(String vid) throws BackblazeDiscoveryException;

    GetBackblazeDiscoveryItemStatesResponseDto getDiscoveryItems() throws BackblazeDiscoveryException;

    BackblazeDiscoveryItemDto getDiscoveryItem(Long id) throws BackblazeDiscoveryException;

    /**
     * Refreshes every account in the background.
     */
    void refreshAll() throws BackblazeDiscoveryException;

    /**
     * The buckets of the account with this id, for the repository settings.
     */
    List<SelectListItem> getBuckets(Long accountId) throws BackblazeDiscoveryException;
}
