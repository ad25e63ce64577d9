package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Collect an inventory tree of a view: all of it, or the subtree under {@code rootNodeVid};
 * {@code additionalFilters} (may be null) narrow the items the collectors list.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String rootNodeVid;
    private List<DataFilterCriterion> additionalFilters;
}
