/*
 * Bundles the inputs for discovering one Microsoft Team: the Graph SDK Team, a mailbox type map,
 * the Office365TypeGroup, di, an ExchangeGraphService and a timestamp. Lombok's @Data supplies
 * getters, equals, hashCode and toString; all fields are final, so there are no setters.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Team;

import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverTeamRequest {
    /**
     * Graph SDK Team, unlike the discovery model Team used by DiscoverTeamChannelRequest.
     */
    private final Team team;
    private final Map<String, String> mailboxTypeMap;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;

    public DiscoverTeamRequest(final Team team, final Map<String, String> mailboxTypeMap, final Office365TypeGroup typeGroup,
                               final Office365DiscoveryItem di, final ExchangeGraphService exchangeGraphService,
                               final DateTime timestamp) {
        this.team = team;
        this.mailboxTypeMap = mailboxTypeMap;
        this.typeGroup = typeGroup;
        this.di = di;
        this.exchangeGraphService = exchangeGraphService;
        this.timestamp = timestamp;
    }
}
