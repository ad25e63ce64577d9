/*
 * Lombok data holder for one S3-compatible storage account discovery item. Its equals, hashCode
 * and toString also cover the DiscoveryItemDto base fields.
 */
package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A S3-compatible storage account as the console shows it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class S3CompatibleDiscoveryItemDto extends DiscoveryItemDto {

    private String endpoint;
    private String accessKey;
    private List<String> regions;
    /**
     * A primitive int, so it reads 0 rather than null when no count has been set.
     */
    private int bucketCount;
    private boolean acceptNewCertificateAutomatically;
}
