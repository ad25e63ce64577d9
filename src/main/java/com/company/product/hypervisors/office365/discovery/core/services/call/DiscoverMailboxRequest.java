/*
 * Immutable holder pairing a Microsoft Graph User with a mailbox kind, a type group, the di object
 * and a Joda DateTime. Lombok @Data supplies getters plus equals, hashCode and toString over all
 * five fields. Because the explicit constructor sets every final field, Lombok adds no constructor
 * of its own.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.User;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverMailboxRequest {

    private final User physicalMailbox;
    /**
     * Equality includes this field, so two requests for the same User with different mailbox kinds
     * are unequal.
     */
    private final ExchangeMailbox.MAILBOX_TYPE mailboxType;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    public DiscoverMailboxRequest(User physicalMailbox,
                                  ExchangeMailbox.MAILBOX_TYPE mailboxType,
                                  Office365TypeGroup typeGroup,
                                  Office365DiscoveryItem di,
                                  DateTime timestamp) {
        this.physicalMailbox = physicalMailbox;
        this.mailboxType = mailboxType;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }
}
