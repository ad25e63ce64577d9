package com.company.product.api.hypervisors.s3compatible.discovery;

import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.GetS3CompatibleDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.model.SelectListItem;

import java.util.List;

/**
 * S3-compatible storage accounts of the console: add, edit, roll back, list and refresh them, and list what
 * they hold for the repository settings.
 */
public interface S3CompatibleDiscovery {

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException;

    void rollback(String vid) throws S3CompatibleDiscoveryException;

    GetS3CompatibleDiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException;

    S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException;

    /**
     * Refreshes every account in the background.
     */
    void refreshAll() throws S3CompatibleDiscoveryException;

    /**
     * The regions of the account with this id, for the repository settings.
     */
    List<SelectListItem> getRegions(Long accountId) throws S3CompatibleDiscoveryException;

    /**
     * The buckets of the region with this id.
     */
    List<SelectListItem> getBucketsByRegion(Long regionId) throws S3CompatibleDiscoveryException;
}
