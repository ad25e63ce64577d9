/*
 * Response body that wraps the list of S3-compatible storage account discovery items. Lombok
 * generates its getter, chained setter, equals and toString.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All S3-compatible storage accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetS3CompatibleDiscoveryItemStatesResponseDto {

    private List<S3CompatibleDiscoveryItemDto> items;
}
