/*
 * Response wrapper returned by BackblazeDiscovery.getDiscoveryItems, holding one
 * BackblazeDiscoveryItemDto per account in a Lombok data object.
 */
package com.company.product.api.hypervisors.backblaze.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Backblaze B2 accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetBackblazeDiscoveryItemStatesResponseDto {

    private List<BackblazeDiscoveryItemDto> items;
}
