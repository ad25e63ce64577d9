package com.company.product.hypervisors.nutanix.discovery.core.operations.refresh;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State shared by the steps of one refresh of a Nutanix discovery item: the item and the refresh
 * start time stamped on every object.
 */
@Getter
@AllArgsConstructor
public class RefreshContext {
    private final NutanixDiscoveryItem discoveryItem;
    private final DateTime timestamp;
}
