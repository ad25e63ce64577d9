package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a NAS file share. A null password keeps the stored one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateNasDiscoveryItemRequest extends CreateNasDiscoveryItemRequest {
    private NasDiscoveryItem discoveryItem;
}
