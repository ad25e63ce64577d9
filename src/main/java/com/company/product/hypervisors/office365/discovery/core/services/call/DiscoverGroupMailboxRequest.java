/*
 * Immutable holder that bundles a Microsoft Graph Group with its type group, the di object and a
 * Joda DateTime so they travel as one value. Lombok @Data adds getters, equals, hashCode and
 * toString over all four fields, with no setters because each field is final.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Group;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverGroupMailboxRequest {

    private final Group physicalMailbox;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    /**
     * Stores each argument as given, with no null checks or copying.
     */
    public DiscoverGroupMailboxRequest(Group physicalMailbox,
                                       Office365TypeGroup typeGroup,
                                       Office365DiscoveryItem di,
                                       DateTime timestamp) {
        this.physicalMailbox = physicalMailbox;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }
}
