package com.company.product.services.inventory.mining.call;

import com.company.product.ui.api.filter.DataFilter;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter(onMethod_ = {@Generated})
@Setter(value = AccessLevel.PUBLIC, onMethod_ = {@Generated})
@Accessors(chain = true)
public class GetDiscoveryItemListRequest {
    private String searchText;
    private DataFilter filter;
}
