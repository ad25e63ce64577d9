package com.company.product.api.services.inventory.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilterCriterion;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * List the children of a node ({@code nodeType} and {@code nodeId}), or, with no node, the items of
 * the {@code includeTypes}. Only the {@code includeTypes} (when given) and none of the
 * {@code excludeTypes} are listed; {@code selectedItems} are the vids the user has selected (listed
 * even when filtered out), {@code additionalFilters} narrow the items further.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ListInventoryRequest {

    private ApiConstants.INVENTORY_VIEW_TYPE viewType;
    private String nodeType;
    private Long nodeId;
    private List<String> includeTypes = new ArrayList<>();
    private List<String> excludeTypes = new ArrayList<>();
    private List<String> selectedItems = new ArrayList<>();
    private List<DataFilterCriterion> additionalFilters = new ArrayList<>();

    /**
     * A copy of the request.
     */
    public ListInventoryRequest(ListInventoryRequest other) {
        this.viewType = other.viewType;
        this.nodeType = other.nodeType;
        this.nodeId = other.nodeId;
        this.includeTypes = other.includeTypes == null ? new ArrayList<>() : new ArrayList<>(other.includeTypes);
        this.excludeTypes = other.excludeTypes == null ? new ArrayList<>() : new ArrayList<>(other.excludeTypes);
        this.selectedItems = other.selectedItems == null ? new ArrayList<>() : new ArrayList<>(other.selectedItems);
        this.additionalFilters = other.additionalFilters == null ? new ArrayList<>() : new ArrayList<>(other.additionalFilters);
    }
}
