/*
 * Response wrapper returned by HypervDiscovery.getDiscoveryItems, holding one
 * HypervDiscoveryItemDto per host or cluster in a Lombok data object.
 */
package com.company.product.api.hypervisors.hyperv.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Hyper-V discovery items with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetHypervDiscoveryItemStatesResponseDto {
    private List<HypervDiscoveryItemDto> items;
}
