package com.company.product.api.hypervisors.wasabi.inventory;

import com.company.product.api.model.SelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Wasabi choices of the repository settings: accounts, their regions, and the buckets of a region.
 */
public interface WasabiInventoryManagement {

    List<SelectListItem> getWasabiAccounts(ListRequest request) throws WasabiInventoryManagementException;

    /**
     * The regions of the account with this id.
     */
    List<SelectListItem> getRegions(Long wasabiAccountId) throws WasabiInventoryManagementException;

    /**
     * The buckets of the region with this id.
     */
    List<SelectListItem> getBucketsByRegion(Long regionId) throws WasabiInventoryManagementException;
}
