package com.company.product.services.inventory.mining.call;

import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter(onMethod_ = {@Generated})
@Setter(value = AccessLevel.PUBLIC, onMethod_ = {@Generated})
@Accessors(chain = true)
public class GetDiscoveryItemListResponse {
    private List<DiscoveryItemMiningDto> list;
    private long total;
}
