/*
 * Returned by HpeNimbleDiscoveryManagement getDiscoveryItem and update, and listed in
 * HpeNimbleDiscoveryItemListResponseDto; it extends DiscoveryItemDto with connection details and
 * what the array reported. Lombok generates getters, chained setters and a toString with inherited
 * fields, but no equals or hashCode of its own.
 */
package com.company.product.api.hypervisors.hpenimble.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An HPE Nimble array as the console shows it, with what was found on it.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class HpeNimbleDiscoveryItemResponseDto extends DiscoveryItemDto {
    private Long id;
    private String host;
    private Integer port;
    private String username;
    private Integer volumeCount;
    private Integer snapshotCount;
    private String systemVersion;
    private String model;
    private ApiConstants.HPE_NIMBLE_DEVICE_TYPE deviceType;
}
