/*
 * Carries the fewest inputs of these requests, a type group, di and a timestamp, in final fields
 * with Lombok-generated getters, equals, hashCode and toString.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverTypeGroupRequest {

    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    /**
     * Stores each argument as given, so a null is kept rather than rejected.
     */
    public DiscoverTypeGroupRequest(Office365TypeGroup typeGroup, Office365DiscoveryItem di, DateTime timestamp) {
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }
}
