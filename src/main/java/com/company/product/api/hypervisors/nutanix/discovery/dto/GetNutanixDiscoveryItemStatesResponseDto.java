/*
 * Holds the list of Nutanix discovery items with their state; Lombok generates the accessors, and
 * each setter returns this for chaining.
 */
package com.company.product.api.hypervisors.nutanix.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Nutanix discovery items with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetNutanixDiscoveryItemStatesResponseDto {
    private List<NutanixDiscoveryItemDto> items;
}
