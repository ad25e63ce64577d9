package com.company.product.api.hypervisors.physical.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All physical machine discovery items with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetPhysicalDiscoveryItemStatesResponseDto {
    private List<PhysicalDiscoveryItemDto> items;
}
