/*
 * Refreshes one stored Exchange mailbox against Microsoft Graph and records the outcome as a
 * condition on it. run picks the user or group path from the mailbox owner type, and each path
 * looks the mailbox up by its GUID, then either hands the Graph object to
 * ExchangeMailboxService.discover or calls markAs to stamp NOT_FOUND or INACCESSIBLE. Every
 * failure leaves run as an Office365DiscoveryServiceException, and a failed lookup or discovery
 * sets INACCESSIBLE before the exception is thrown.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.User;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("Office365RefreshExchangeMailboxOperation")
public class RefreshExchangeMailboxOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Second logger for the LoggerInfo built in each refresh path, passed next to the main
     * alerter's logger and exception logger.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private ExchangeMailboxService exchangeMailboxService;

    @Autowired
    private Office365TypeGroupService office365TypeGroupService;


    /**
     * Owner types other than USER and GROUP match the empty default branch, so nothing is looked
     * up or marked for them.
     */
    public void run(RefreshExchangeMailboxRequest request) throws Office365DiscoveryServiceException {
        try{
            switch (request.getExchangeMailbox().getOwnerType()){
                case USER:
                    refreshUserMailBox(request);
                    break;
                case GROUP:
                    refreshGroupMailBox(request);
                    break;
                default:
            }
        }
        catch (Office365DiscoveryServiceException t) {
            // Rethrown as is so an exception already raised by a refresh path is not wrapped a
            // second time by the catch below.
            throw t;
        }
        catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Sets both the updated time (current time) and the condition in one call chain inside
     * gr.write, so a marked mailbox also shows when it was last checked.
     */
    private void markAs(
            final ExchangeMailbox exchangeMailbox,
            final CONDITION condition
    ) throws Exception {

        gr.write( () -> {
            ExchangeMailbox mbLocal = gr.reattach(exchangeMailbox);
            mbLocal.setUpdated( DatetimeUtils.getCurrentDatetime() ).setCondition(condition);
        });
    }


    /**
     * Only a non-null user sets NORMAL and leads to discovery. A null user sets NOT_FOUND, and a
     * failed lookup sets INACCESSIBLE and throws.
     */
    private void refreshUserMailBox(RefreshExchangeMailboxRequest request) throws Exception{
        ExchangeMailbox mb      = gr.reattach(request.getExchangeMailbox());

        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode()
        );

        User mailbox    = null;
        ExchangeMailbox.MAILBOX_TYPE mailboxType;
        CONDITION   condition;


        // The service is closed when this block ends, before discovery runs, because discover
        // takes only the fetched User and not the service. A failure in getMailboxType is not
        // caught in here: it leaves the mailbox unmarked and is wrapped by run.
        try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mb, loggerInfo)) {
            //GET MAILBOX TYPE
            String mailboxTypeString =  exchangeGraphService.getMailboxType(mb.getGuid());
            mailboxType = ExchangeMailbox.MAILBOX_TYPE.fromValue(mailboxTypeString);
            try{
                mailbox = exchangeGraphService.getUserById(mb.getGuid());
                if(mailbox != null){
                    condition = CONDITION.NORMAL;
                }
                else{
                    condition = CONDITION.NOT_FOUND;
                }
            }
            catch (Throwable t) {
                // If markAs itself throws, that exception replaces this one and reaches run, which
                // wraps it.
                markAs(request.getExchangeMailbox(), CONDITION.INACCESSIBLE);
                throw new Office365DiscoveryServiceException(t);
            }
        }

        if(condition == CONDITION.NORMAL){
            try {
                DateTime timestamp      = DatetimeUtils.getCurrentDatetime();
                Office365DiscoveryItem di = gr.reattach( mb.getDiscoveryItem() );
                Office365TypeGroup typeGroupUser = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_MAILBOX);
                Office365TypeGroup typeGroupOther = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.OTHER_MAILBOX);

                // A SHARED mailbox type files the mailbox under the OTHER_MAILBOX type group, and
                // any other type under USER_MAILBOX. Both groups are looked up first, but only one
                // is used.
                DiscoverMailboxRequest mailboxDiscoverRequest = new DiscoverMailboxRequest(
                        mailbox,
                        mailboxType,
                        mailboxType == ExchangeMailbox.MAILBOX_TYPE.SHARED ? typeGroupOther : typeGroupUser,
                        di,
                        timestamp
                );

                exchangeMailboxService.discover(mailboxDiscoverRequest);
            }
            catch (Throwable t) {
                markAs(request.getExchangeMailbox(), CONDITION.INACCESSIBLE);
                throw new Office365DiscoveryServiceException(t);
            }
        }
        else {
            // Reached only with NOT_FOUND, since a failed lookup has already thrown.
            markAs(mb, condition);
        }

    }


    /**
     * Same flow as the user path, but it fetches a Graph Group and never reads a mailbox type.
     */
    private void refreshGroupMailBox(RefreshExchangeMailboxRequest request) throws Exception{
        ExchangeMailbox mb      = gr.reattach(request.getExchangeMailbox());

        LoggerInfo loggerInfo = new LoggerInfo(
                alerter.getLogger(),
                alerterDump.getLogger(),
                alerter.getExceptionLogger(),
                GlobalSettingsService.isDebugMode()
        );

        Group mailbox;
        CONDITION   condition;


        try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mb, loggerInfo)) {
            try{
                mailbox = exchangeGraphService.getGroupById(mb.getGuid());
                if(mailbox != null){
                    condition = CONDITION.NORMAL;
                }
                else{
                    condition = CONDITION.NOT_FOUND;
                }
            }
            catch (Throwable t) {
                markAs(request.getExchangeMailbox(), CONDITION.INACCESSIBLE);
                throw new Office365DiscoveryServiceException(t);
            }
        }

        if(condition == CONDITION.NORMAL){
            try {
                DateTime timestamp      = DatetimeUtils.getCurrentDatetime();
                Office365DiscoveryItem di = gr.reattach( mb.getDiscoveryItem() );
                // Group mailboxes always go to the GROUP_MAILBOX type group of the mailbox's
                // discovery item.
                Office365TypeGroup typeGroup = office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_MAILBOX);

                DiscoverGroupMailboxRequest mailboxDiscoverRequest = new DiscoverGroupMailboxRequest(
                        mailbox,typeGroup,di,timestamp
                );

                exchangeMailboxService.discover(mailboxDiscoverRequest);
            }
            catch (Throwable t) {
                markAs(request.getExchangeMailbox(), CONDITION.INACCESSIBLE);
                throw new Office365DiscoveryServiceException(t);
            }
        }
        else {
            markAs(mb, condition);
        }

    }


}
