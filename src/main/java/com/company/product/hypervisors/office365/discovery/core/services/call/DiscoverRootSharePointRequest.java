/*
 * Holds everything needed to work on one root SharePoint site: the Graph Site, a prior SharePoint
 * listing response, the Exchange Graph service to call, a timestamp, an optimisation flag, a user
 * list, an owner type and a mailbox type map. Every field except the stop listener is final, so
 * Lombok @Data generates getters for all of them but a setter only for the listener.
 * @Accessors(chain = true) makes that setter return this, so it can be chained.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.progress.StopListener;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class DiscoverRootSharePointRequest {

    private final Office365DiscoveryItem di;
    private final Office365TypeGroup typeGroup;
    private final Site rootSite;
    private final GetSharePointsResponse getSharePointsResponse;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;
    /**
     * A primitive boolean, so Lombok names its getter isOptimizeDiscoveryTime rather than
     * getOptimizeDiscoveryTime, and it defaults to false only if the caller passes false.
     */
    private final boolean optimizeDiscoveryTime;
    private final List<String> allLicenceCountingUsers;
    private final Office365Constants.OWNER_TYPE ownerType;
    /**
     * Stored by reference, so edits to the caller's map after construction show through
     * getMailboxTypeMap().
     */
    private final Map<String, String> mailboxTypeMap;
    private StopListener stopListener;

    /**
     * Takes all eleven values, including the listener, which the chained setter can replace later.
     * No argument is checked for null.
     */
    public DiscoverRootSharePointRequest(Office365DiscoveryItem di,
                                         Office365TypeGroup typeGroup,
                                         Site rootSite,
                                         GetSharePointsResponse getSharePointsResponse,
                                         ExchangeGraphService exchangeGraphService,
                                         DateTime timestamp,
                                         boolean optimizeDiscoveryTime,
                                         List<String> allLicenceCountingUsers,
                                         Office365Constants.OWNER_TYPE ownerType,
                                         Map<String, String> mailboxTypeMap,
                                         StopListener stopListener) {
        this.di = di;
        this.typeGroup = typeGroup;
        this.rootSite = rootSite;
        this.getSharePointsResponse = getSharePointsResponse;
        this.exchangeGraphService = exchangeGraphService;
        this.timestamp = timestamp;
        this.optimizeDiscoveryTime = optimizeDiscoveryTime;
        this.allLicenceCountingUsers = allLicenceCountingUsers;
        this.ownerType = ownerType;
        this.mailboxTypeMap = mailboxTypeMap;
        this.stopListener = stopListener;
    }

}
