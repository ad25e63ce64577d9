package com.company.product.api.services.job.networkmapping.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A network mapping rule as lists show it: vids with the networks' display names (null when a
 * network is not in the inventory).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class NetworkMappingShortDto {

    private Long id;
    private ApiConstants.HvType hvType;
    private String sourceVid;
    private String sourceName;
    private String targetVid;
    private String targetName;
    private ApiConstants.NETWORK_MAPPING_NETWORK_TYPE targetType;
    private String testVid;
    private String testName;
    private ApiConstants.NETWORK_MAPPING_NETWORK_TYPE testType;
}
