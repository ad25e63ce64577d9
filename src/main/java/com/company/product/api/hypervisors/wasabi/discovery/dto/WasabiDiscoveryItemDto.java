package com.company.product.api.hypervisors.wasabi.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Wasabi account as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class WasabiDiscoveryItemDto extends DiscoveryItemDto {

    private String accessKey;
    private ApiConstants.WASABI_DI_TYPE type;
    /**
     * The regions the account is limited to; empty for all.
     */
    private List<String> regions;
    private int bucketCount;
}
