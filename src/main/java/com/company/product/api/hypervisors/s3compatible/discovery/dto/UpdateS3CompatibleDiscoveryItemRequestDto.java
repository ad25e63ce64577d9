package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An edit of a S3-compatible storage account; the secret "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateS3CompatibleDiscoveryItemRequestDto extends CreateS3CompatibleDiscoveryItemRequestDto {

    private String vid;
}
