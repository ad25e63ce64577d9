package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new Wasabi account: its keys and the regions it is limited to (none for all regions).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateWasabiDiscoveryItemRequest {

    private String name;
    private WasabiDiscoveryItem.TYPE type;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
