/*
 * Response wrapper returned by AwsDiscovery.getDiscoveryItems, holding one AwsDiscoveryItemDto per
 * account in a Lombok data object.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * All AWS accounts with their state.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetAwsDiscoveryItemStatesResponseDto {

    private List<AwsDiscoveryItemDto> items;
}
