package com.company.product.api.hypervisors.s3compatible.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new S3-compatible storage account. A given pinned key is the certificate key the user accepted; without it the
 * first refresh accepts the endpoint's certificate only when new certificates are accepted
 * automatically.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateS3CompatibleDiscoveryItemRequestDto {

    private String name;
    private String endpoint;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    private Boolean acceptNewCertificateAutomatically;
}
