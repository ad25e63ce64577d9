/*
 * Holds the list returned by Office365Discovery.getDiscoveryItems; Lombok generates the accessors,
 * and each setter returns this for chaining.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Microsoft 365 accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetOffice365DiscoveryItemStatesResponseDto {
    private List<Office365DiscoveryItemDto> items;
}
