package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Get the paths of items ({@code vids}) in a view's tree. {@code considerDiscoveryItem}: the discovery
 * items count as ancestors (the top of each path) rather than being left out.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CollectInventoryPathRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private ApiConstants.INVENTORY_PATH_TYPE pathType;
    private String[] vids;
    private boolean considerDiscoveryItem;
}
