package com.company.product.api.hypervisors.aws.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An AWS account as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class AwsDiscoveryItemDto extends DiscoveryItemDto {

    private String accessKey;
    private ApiConstants.AWS_DI_TYPE type;
    /**
     * The regions the account is limited to.
     */
    private List<String> regions;
    private int bucketCount;
    /**
     * Always 1: the account is its own host.
     */
    private int hostCount;
    /**
     * The EC2 instances of the account.
     */
    private Integer vmCount;
    /**
     * The account type (partition) name.
     */
    private String subType;
}
