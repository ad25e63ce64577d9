/*
 * Immutable holder for a Microsoft Graph Drive with its type group, the di object, a Joda DateTime
 * and a list of user strings. Lombok @Data adds getters, equals, hashCode and toString over all
 * five fields, and the constructor assigns each argument directly.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Drive;

import java.util.List;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverOneDriveRequest {

    private final Drive drive;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
    /**
     * Kept by reference rather than copied, so later changes the caller makes to this list show
     * through the getter and alter equals and hashCode results.
     */
    private final List<String> ignoreLicenceCountingUsers;

    public DiscoverOneDriveRequest(Drive drive,
                                   Office365TypeGroup typeGroup,
                                   Office365DiscoveryItem di,
                                   DateTime timestamp,
                                   List<String> ignoreLicenceCountingUsers) {
        this.drive = drive;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
        this.ignoreLicenceCountingUsers = ignoreLicenceCountingUsers;
    }
}
