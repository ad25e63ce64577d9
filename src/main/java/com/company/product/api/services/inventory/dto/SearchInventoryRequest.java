package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Search a view's inventory tree for items whose name contains {@code filter}; found items come with
 * their ancestors.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SearchInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String filter;
}
