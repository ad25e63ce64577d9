/*
 * Gathers every input for one SharePoint site discovery step into a single object that cannot
 * change after it is built: the Graph Site, the Office365TypeGroup, di, the top-level and parent
 * SharePoint records, the services to query, and shared inputs for licence counting, mailbox types
 * and ownership. Lombok's @Data generates getters plus equals, hashCode and toString over all
 * twelve fields. Every field is final, so no setters are generated, and the explicit constructor
 * takes the place of the one Lombok would generate. Nothing is validated or copied, so any
 * reference argument may be null.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.joda.time.DateTime;

@Data
public class DiscoverSharePointRequest {
    private final Site site;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;

    private final ExchangeGraphService exchangeGraphService;

    /**
     * Keys are Strings mapped to one SharePointOnlineService each; the map is kept by reference,
     * so entries the caller adds or removes later are seen through the getter.
     */
    private final Map<String,SharePointOnlineService> domainSharePointOnlineServiceMap;
    private final SharePoint topLevelSite;
    private final SharePoint parentSite;
    /**
     * Held by reference like the maps, so changes the caller makes to this list after construction
     * also change what equals and hashCode compute.
     */
    private final List<String> allLicenceCountingUsers;
    private final Map<String, String> mailboxTypeMap;
    private final DateTime timestamp;
    /**
     * A primitive boolean, so it can't be null, and Lombok names its getter
     * isOptimizeDiscoveryTime instead of getOptimizeDiscoveryTime.
     */
    private final boolean optimizeDiscoveryTime;
    private final Office365Constants.OWNER_TYPE ownerType;


    /**
     * Arguments follow the field declaration order; topLevelSite and parentSite share the
     * SharePoint type, so swapping them still compiles and goes unnoticed.
     */
    public DiscoverSharePointRequest(final Site site, final Office365TypeGroup typeGroup,
                                     final Office365DiscoveryItem di,
                                     final ExchangeGraphService exchangeGraphService,
                                     final Map<String,SharePointOnlineService> domainSharePointOnlineServiceMap,
                                     final SharePoint topLevelSite,
                                     final SharePoint parentSite,
                                     final List<String> allLicenceCountingUsers,
                                     final Map<String, String> mailboxTypeMap,
                                     final DateTime timestamp,
                                     final boolean optimizeDiscoveryTime,
                                     final Office365Constants.OWNER_TYPE ownerType) {
        this.site = site;
        this.typeGroup = typeGroup;
        this.di = di;

        this.exchangeGraphService = exchangeGraphService;
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
        this.topLevelSite = topLevelSite;
        this.parentSite = parentSite;
        this.allLicenceCountingUsers = allLicenceCountingUsers;
        this.mailboxTypeMap = mailboxTypeMap;
        this.timestamp = timestamp;
        this.optimizeDiscoveryTime = optimizeDiscoveryTime;
        this.ownerType = ownerType;
    }
}
