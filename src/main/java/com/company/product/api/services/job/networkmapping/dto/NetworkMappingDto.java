package com.company.product.api.services.job.networkmapping.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A network mapping rule as the editor loads and saves it: vids only.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class NetworkMappingDto {

    private Long id;
    private ApiConstants.HvType hvType;
    private String sourceVid;
    /** null unless the target type is NETWORK */
    private String targetVid;
    private ApiConstants.NETWORK_MAPPING_NETWORK_TYPE targetType;
    private String testVid;
    private ApiConstants.NETWORK_MAPPING_NETWORK_TYPE testType;
}
