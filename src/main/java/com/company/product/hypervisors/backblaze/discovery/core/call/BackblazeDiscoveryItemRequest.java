/*
 * Carries the fields a caller supplies to create or edit a Backblaze discovery item: name, region,
 * key pair, pinned key, auto-accept flag and the item itself, with chained setters.
 */
package com.company.product.hypervisors.backblaze.discovery.core.call;

import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter
@Accessors(chain = true)
public class BackblazeDiscoveryItemRequest {
    private String name;
    private String region;
    private String accessKey;
    private String secretAccessKey;
    private String pinnedKey;
    private Boolean isAutoAcceptNewCert;
    private BackblazeDiscoveryItem discoveryItem;
}
