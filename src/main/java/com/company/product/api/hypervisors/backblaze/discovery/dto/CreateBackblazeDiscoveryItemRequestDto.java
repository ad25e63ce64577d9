package com.company.product.api.hypervisors.backblaze.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new Backblaze B2 account. A given pinned key is the certificate key the user accepted; without it the
 * first refresh accepts the endpoint's certificate only when new certificates are accepted
 * automatically.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateBackblazeDiscoveryItemRequestDto {

    private String name;
    private String region;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    private Boolean autoAcceptNewCert;
}
