/*
 * Refreshes one stored SharePoint site against Microsoft Graph and records the outcome on it and
 * its sub-sites. run checks the site exists by GUID, fetches it, picks the type group from the
 * owner type and whether the site is personal, and runs root-site discovery through
 * SharePointService. It then finds sub-sites whose updated time is older than this refresh's start
 * time and marks them NOT_FOUND or INACCESSIBLE. markAs stamps the current time and a condition,
 * and all failures leave run as an Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Site;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshSharePointOperation")
public class RefreshSharePointOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private SharePointService sharePointService;

    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    /**
     * Unlike the mailbox and drive refreshes, the whole flow lives in run, and every owner type is
     * handled.
     */
    public void run(RefreshSharePointRequest request) throws Office365DiscoveryServiceException {
        try{
            SharePoint  sharePoint = gr.reattach(request.getSharePoint());
            LoggerInfo loggerInfo = new LoggerInfo(
                    alerter.getLogger(),
                    alerterDump.getLogger(),
                    alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode()
            );

            Site site = null;
            CONDITION   condition;
            // All steps, including the sub-site checks, stay inside this block because the open
            // service is used by discovery and by the later existence checks.
            try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, sharePoint, loggerInfo)) {
                if(exchangeGraphService.isSharePointSiteExist(sharePoint.getGuid())){
                    try{
                        site     = exchangeGraphService.getSharePointById(sharePoint.getGuid());
                        condition = CONDITION.NORMAL;
                    }
                    catch (Throwable t) {
                        // A site that exists but cannot be fetched is marked INACCESSIBLE before
                        // the error leaves run.
                        markAs(sharePoint, CONDITION.INACCESSIBLE);
                        throw new Office365DiscoveryServiceException(t);
                    }
                }
                else {
                    condition = CONDITION.NOT_FOUND;
                }

                if(condition == CONDITION.NORMAL){
                    try{
                        DateTime timestamp      = DatetimeUtils.getCurrentDatetime();
                        Office365DiscoveryItem di = gr.reattach( sharePoint.getDiscoveryItem() );
                        Office365TypeGroup typeGroup;
                        // Group-owned sites use SHARE_POINT_GROUP, whatever the site kind. For
                        // other owners, SharePointUtils.isPersonalSite chooses between
                        // SHARE_POINT_PERSONAL and SHARE_POINT_NON_PERSONAL.
                        if(sharePoint.getOwnerType() == Office365Constants.OWNER_TYPE.GROUP){
                            typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_GROUP);
                        }
                        else {
                            if(SharePointUtils.isPersonalSite(site)){
                                typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup. TYPE.SHARE_POINT_PERSONAL);
                            }
                            else {
                                typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup. TYPE.SHARE_POINT_NON_PERSONAL);
                            }
                        }

                        // The request carries the open service and the request's stop listener,
                        // along with a fresh empty map.
                        DiscoverRootSharePointRequest discoverRootSharePointRequest = new DiscoverRootSharePointRequest(
                                di,
                                typeGroup,
                                site,
                                null,
                                exchangeGraphService,
                                timestamp,
                                false,
                                null,
                                sharePoint.getOwnerType(),
                                new HashMap<>(),
                                request.getStopListener()
                        );

                        SharePoint rootSite = sharePointService.discoverRootSite(discoverRootSharePointRequest);

                        //MARK SUB SITES NOT UPDATED BY THIS DISCOVERY AS INACCESSIBLE OR NOT FOUND
                        if(rootSite != null){
                            // A null root site skips the sub-site sweep, so no sub-site is marked.
                            List<SharePoint> subSites = sharePointService.getByTopLevelSite(rootSite);
                            for (SharePoint subSite: subSites) {
                                // The timestamp was taken before discovery, so a sub-site that
                                // discovery refreshed has an updated time at or after it. With a
                                // timestamp of 10:00:00, a sub-site last updated at 09:59:00 gives
                                // compareTo greater than zero and is marked, one updated at
                                // 10:00:05 is skipped, and one never updated (null) is marked.
                                if (subSite.getUpdated() == null || timestamp.compareTo(subSite.getUpdated()) > 0) {
                                    CONDITION subSiteCondition = CONDITION.INACCESSIBLE;
                                    // A stale sub-site counts as INACCESSIBLE while Graph still
                                    // reports it, and as NOT_FOUND once it is gone.
                                    if(!exchangeGraphService.isSharePointSiteExist(subSite.getGuid())){
                                        subSiteCondition = CONDITION.NOT_FOUND;
                                    }

                                    markAs(subSite,subSiteCondition);
                                }
                            }
                        }
                    }
                    catch (Throwable t) {
                        markAs(sharePoint, CONDITION.INACCESSIBLE);
                        throw new Office365DiscoveryServiceException(t);
                    }
                }
                else {
                    markAs(sharePoint, condition);
                }
            }
        }
        catch (Office365DiscoveryServiceException t) {
            // Rethrown unchanged so it is not wrapped twice by the catch below.
            throw t;
        }
        catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Also used for the sub-sites found in run. Each call sets the current time and the given
     * condition inside gr.write.
     */
    private void markAs(
            final SharePoint sharePoint,
            final CONDITION condition
    ) throws Exception {

        gr.write( () -> {
            SharePoint sharePointLocal = gr.reattach(sharePoint);
            sharePointLocal.setUpdated( DatetimeUtils.getCurrentDatetime() ).setCondition(condition);
        });
    }

}
