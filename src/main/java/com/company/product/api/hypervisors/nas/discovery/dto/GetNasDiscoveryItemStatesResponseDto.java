package com.company.product.api.hypervisors.nas.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All NAS file shares with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetNasDiscoveryItemStatesResponseDto {
    private List<NasDiscoveryItemDto> items;
}
