/*
 * Holds the inputs for discovering one Teams channel: the Graph Channel, a Team from the discovery
 * model, di, an ExchangeGraphService and a timestamp. @Data adds getters, equals, hashCode and
 * toString, and with every field final an instance never changes after construction.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.microsoft.graph.models.Channel;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverTeamChannelRequest {
    private final Channel channel;
    /**
     * This Team is the discovery model type, not the Graph SDK Team that DiscoverTeamRequest
     * carries.
     */
    private final Team team;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;

    public DiscoverTeamChannelRequest(final Channel channel, final Team team, final Office365DiscoveryItem di,
                                      final ExchangeGraphService exchangeGraphService, final DateTime timestamp) {
        this.channel = channel;
        this.team = team;
        this.di = di;
        this.exchangeGraphService = exchangeGraphService;
        this.timestamp = timestamp;
    }
}
