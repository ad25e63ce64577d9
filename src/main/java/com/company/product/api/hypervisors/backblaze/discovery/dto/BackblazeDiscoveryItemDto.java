/*
 * Extends DiscoveryItemDto with the account's access key, region and bucket count; Lombok's
 * callSuper settings include the inherited fields in equals, hashCode and toString.
 */
package com.company.product.api.hypervisors.backblaze.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Backblaze B2 account as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class BackblazeDiscoveryItemDto extends DiscoveryItemDto {

    private String accessKey;
    private String region;
    private int bucketCount;
    /**
     * Whether new endpoint certificates are accepted automatically instead of a key the user
     * pinned.
     */
    private boolean autoAcceptNewCert;
}
