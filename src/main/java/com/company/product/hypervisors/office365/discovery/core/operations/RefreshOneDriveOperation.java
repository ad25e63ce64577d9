/*
 * Refreshes one stored OneDrive record against Microsoft Graph. run handles only user-owned
 * drives: it checks whether the owner is excluded from licence counting, checks that the owner's
 * drive exists, then runs OneDriveService discovery on the drive, or stamps NOT_FOUND or
 * INACCESSIBLE through markAs. A failed licence check is only logged and never stops the refresh.
 * Every other failure leaves run as an Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshOneDriveOperation")
public class RefreshOneDriveOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Second logger passed into LoggerInfo next to the main alerter's logger and exception logger.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private OneDriveService oneDriveService;

    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    /**
     * Only the USER owner type leads to a refresh. Any other owner type reaches the empty default
     * and the drive is left unchanged.
     */
    public void run(RefreshOneDriveRequest request) throws Office365DiscoveryServiceException {
        try{
            switch (request.getOneDrive().getOwnerType()){
                case USER:
                    refreshUserOneDrive(request);
                    break;
                default:
            }
        }
        catch (Office365DiscoveryServiceException t) {
            throw t;
        }
        catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Stamps the drive with the current time and the given condition in one chain inside gr.write.
     */
    private void markAs(
            final OneDrive oneDrive,
            final CONDITION condition
    ) throws Exception {

        gr.write( () -> {
            OneDrive mbLocal = gr.reattach(oneDrive);
            mbLocal.setUpdated( DatetimeUtils.getCurrentDatetime() ).setCondition(condition);
        });
    }


    /**
     * The existence check uses the owner id, while the drive itself is fetched by the stored drive
     * GUID.
     */
    private void refreshUserOneDrive(RefreshOneDriveRequest request) throws Exception{
        OneDrive oneDrive      = gr.reattach(request.getOneDrive());

        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode()
        );

        // Holds at most one entry, the owner id, and stays empty when the owner counts towards
        // licences or the user lookup fails.
        List<String> ignoreLicenceCountingUsers = new ArrayList<>();

        // Everything, including discoverUserOneDrive, runs inside this block because the open
        // service is passed to discovery. Moving discovery after the block would hand it a closed
        // service.
        try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, oneDrive, loggerInfo)) {

            //CHECK IF THE DRIVE OWNER SHOULD BE EXCLUDED FROM LICENCE COUNTING
            try {
                User user = exchangeGraphService.getUserById(oneDrive.getOwnerId());
                if(ExchangeUtils.shouldIgnoreLicenseCounting(user)){
                    ignoreLicenceCountingUsers.add(oneDrive.getOwnerId());
                }
            }
            catch (Throwable t){
                // Logging only: the drive is not marked, and the refresh goes on with an empty
                // exclusion list.
                alerter.error(t);    //This method ignore marking items when error is found, so only writes to alerter
            }

            // An exception from this existence check is not caught here, so the drive is left
            // unmarked and run wraps the error.
            if(exchangeGraphService.isUserOneDriveExist(oneDrive.getOwnerId())){
                try{
                    Drive drive     = exchangeGraphService.getUserOneDriveById(oneDrive.getGuid());

                    DateTime timestamp      = DatetimeUtils.getCurrentDatetime();
                    Office365DiscoveryItem di = gr.reattach( oneDrive.getDiscoveryItem() );
                    Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_DRIVE);

                    DiscoverOneDriveRequest oneDriveRequest = new DiscoverOneDriveRequest(
                            drive,
                            typeGroup,
                            di,
                            timestamp,
                            ignoreLicenceCountingUsers
                    );
                    oneDriveService.discoverUserOneDrive(exchangeGraphService,oneDriveRequest);
                }
                catch (Throwable t) {
                    // A failed fetch or discovery marks the drive INACCESSIBLE first, then throws,
                    // so its condition is stored even though the refresh fails.
                    markAs(request.getOneDrive(), CONDITION.INACCESSIBLE);
                    throw new Office365DiscoveryServiceException(t);
                }
            }
            else {
                // A missing drive is only marked NOT_FOUND and no exception is raised.
                markAs(oneDrive, CONDITION.NOT_FOUND);
            }
        }
    }


    private void refreshGroupOneDrive(RefreshOneDriveRequest request) throws Exception{
        OneDrive oneDrive      = gr.reattach(request.getOneDrive());

        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode()
        );

        Drive drive = null;
        CONDITION   condition;
        boolean ignoreLicenceCounting = false;
        List<String> ignoreLicenceCountingUsers = new ArrayList<>();

        try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, oneDrive, loggerInfo)) {
            if (exchangeGraphService.isGroupOneDriveExist(oneDrive.getOwnerId())) {
                try{
                    drive = exchangeGraphService.getGroupOneDriveById(oneDrive.getOwnerId());
                    condition = CONDITION.NORMAL;
                }
                catch (Throwable t) {
                    markAs(request.getOneDrive(), CONDITION.INACCESSIBLE);
                    return;
                }
            }
            else{
                condition = CONDITION.NOT_FOUND;
            }

            //CHECK IF THE DRIVE OWNER SHOULD BE EXCLUDED FROM LICENCE COUNTING
            try{
                User user = exchangeGraphService.getUserById(oneDrive.getOwnerId());
                if(ExchangeUtils.shouldIgnoreLicenseCounting(user)){
                    ignoreLicenceCountingUsers.add(oneDrive.getOwnerId());
                }
            }
            catch (Throwable t){
                alerter.error(t);    //This method ignore marking items when error is found, so only writes to alerter
            }
        }

        if(condition == CONDITION.NORMAL){
            try {
                DateTime timestamp      = DatetimeUtils.getCurrentDatetime();
                Office365DiscoveryItem di = gr.reattach( oneDrive.getDiscoveryItem() );
                Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_DRIVE);

                DiscoverOneDriveRequest oneDriveRequest = new DiscoverOneDriveRequest(
                        drive,
                        typeGroup,
                        di,
                        timestamp,
                        ignoreLicenceCountingUsers
                );
                oneDriveService.discoverGroupOneDrive(oneDriveRequest);
            }
            catch (Throwable t) {
                markAs(request.getOneDrive(), CONDITION.INACCESSIBLE);
                throw new Office365DiscoveryServiceException(t);
            }
        }
        else {
            markAs(oneDrive, condition);
        }

    }


}
