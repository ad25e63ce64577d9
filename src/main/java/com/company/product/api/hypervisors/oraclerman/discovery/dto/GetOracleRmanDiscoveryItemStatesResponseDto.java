/*
 * Response body that wraps the list of Oracle database discovery items. Lombok generates its
 * getter and chained setter.
 */
package com.company.product.api.hypervisors.oraclerman.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All Oracle databases with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetOracleRmanDiscoveryItemStatesResponseDto {
    private List<OracleRmanDiscoveryItemDto> items;
}
