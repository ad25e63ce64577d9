/*
 * Response wrapper returned by HpeNimbleDiscoveryManagement.getDiscoveryItems, holding one
 * HpeNimbleDiscoveryItemResponseDto per array in a Lombok data object.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All HPE Nimble arrays with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleDiscoveryItemListResponseDto {
    private List<HpeNimbleDiscoveryItemResponseDto> items;
}
