/*
 * Gathers what creating an S3-compatible discovery item takes: name, endpoint, regions, an access
 * key pair, a pinned key, a certificate-acceptance flag and the item itself; Lombok setters return
 * this for chaining.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateDiscoveryItemRequest {

    private String name;
    private String endpoint;
    private List<String> regions;

    private String accessKey;
    private String secretAccessKey;

    private String pinnedKey;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean isAcceptNewCertificateAutomatically;

    private S3CompatibleDiscoveryItem discoveryItem;
}
