/*
 * Lombok data holder with generated getters, chained setters, equals and toString;
 * UpdateAwsDiscoveryItemRequestDto extends it with the vid of the account to edit.
 */
package com.company.product.api.hypervisors.aws.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new AWS account: its keys, partition type and regions.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateAwsDiscoveryItemRequestDto {

    private String name;
    private ApiConstants.AWS_DI_TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
