package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.microsoft.graph.models.Group;

import lombok.Data;
import org.joda.time.DateTime;

/**
 * A Microsoft 365 group read from Graph, to be stored under its discovery item.
 */
@Data
public class DiscoverGroupRequest {
    private final Group group;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    public DiscoverGroupRequest(Group group, Office365DiscoveryItem di, DateTime timestamp) {
        this.group = group;
        this.di = di;
        this.timestamp = timestamp;
    }
}
