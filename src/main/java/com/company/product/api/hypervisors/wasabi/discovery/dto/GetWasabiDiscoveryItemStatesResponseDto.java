/*
 * Checked exception response? No: response holding all Wasabi discovery items as one list, with
 * Lombok getters and chained setters.
 */
package com.company.product.api.hypervisors.wasabi.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Wasabi accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetWasabiDiscoveryItemStatesResponseDto {

    private List<WasabiDiscoveryItemDto> items;
}
