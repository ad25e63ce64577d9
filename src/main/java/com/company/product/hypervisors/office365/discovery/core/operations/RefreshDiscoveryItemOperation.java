/*
 * Refreshes one Office 365 discovery item and its inventory. run takes an exclusive lock,
 * reattaches the item and passes it to doRefresh. doRefresh marks the item as updating, optionally
 * waits for newly granted permissions, and opens one ExchangeGraphService for the whole session.
 * runExchangeDiscovery checks account uniqueness and permissions, creates the type groups, then
 * discovers mailboxes, OneDrives, Teams and SharePoint sites in that order; Teams and sites run as
 * queued tasks limited by a semaphore. Afterwards items are marked, ICT runs, planned items are
 * filtered and removed, and the item becomes OK; handleFailure turns a failure into an alarm or
 * alert and leaves the item INACCESSIBLE.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants.OWNER_TYPE;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.events.EventError312;
import com.company.product.hypervisors.office365.discovery.core.events.EventError356;
import com.company.product.hypervisors.office365.discovery.core.events.EventError358;
import com.company.product.hypervisors.office365.discovery.core.events.EventError392;
import com.company.product.hypervisors.office365.discovery.core.events.Office365AccessDeniedAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotConnectAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotEditParametersAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365HasNoLicenseAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365InvalidLoginAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365MicrosoftPersonalAccountAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365ThrottlingAlarm;
import com.company.product.hypervisors.office365.discovery.core.exception.DifferentOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.DuplicateOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.MAILBOX_TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox.USER_TYPE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.parse.Office365UniquenessDetector;
import com.company.product.hypervisors.office365.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365GroupService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetOneDrivesResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The operation to refresh or add new office365 discovery item.
 */
@Component("Office365RefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Runs the ICT pass on all Office 365 jobs once discovery and marking are done; its failures
     * are logged and do not fail the refresh.
     */
    @Autowired private IctService ictService;
    
    /**
     * Attaches an alert to the discovery item when the request's error target is not an alarm,
     * both in run and in handleFailure.
     */
    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Discovers single user and group mailboxes; a null result only produces a warning in the
     * mailbox loops.
     */
    @Autowired private ExchangeMailboxService exchangeMailboxService;

    @Autowired private Office365GroupService office365GroupService;

    @Autowired private OneDriveService oneDriveService;

    @Autowired private SharePointService sharePointService;

    @Autowired private TeamService teamService;

    @Autowired private TeamChannelService teamChannelService;

    /**
     * Sets the item's status to UPDATING at the start of a refresh and its state to OK or
     * INACCESSIBLE at the end.
     */
    @Autowired private Office365DiscoveryItemService office365DiscoveryItemService;
    
    /**
     * Compares the item's account with the discovery items already stored; checkUniqueness turns
     * its verdict into exceptions.
     */
    @Autowired private Office365UniquenessDetector office365UniquenessDetector;
    
    /**
     * Creates the type groups for the selected services and later returns them by type, so each
     * per-service discovery method can find the group it files items under.
     */
    @Autowired private Office365TypeGroupService office365TypeGroupService;

    /**
     * Marks inventory items against the session start time while the Graph service is still open,
     * and returns the items planned for removal, keyed by type.
     */
    @Autowired
    @Qualifier("Office365MarkInventoryItemsOperation")
    private MarkInventoryItemsOperation markInventoryItemsOperation;

    /**
     * Runs on the removal map before any item is removed from it.
     */
    @Autowired
    @Qualifier("Office365FilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;

    /**
     * Removes the items left in the removal map after filtering.
     */
    @Autowired
    @Qualifier("Office365RemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

    /**
     * Used only to remove the contents of a new item whose first discovery failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Second logger, passed to the Graph library together with the main one and used for debug
     * dumps of bad drive data and for per-user license lines.
     */
    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    /**
     * Supplies the flags read during a refresh: skipping throttled items, the root object thread
     * count, optimized discovery time and allowing duplicated accounts.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    
    /**
     * Runs each SharePoint root site discovery and each Team discovery as its own queued task.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Upper limit on the wait for auto-granted permissions. 300000 ms is five minutes, which
     * allows at most 60 failed checks spaced 5000 ms apart.
     */
    private static final long MAX_WAIT_TIME = 300_000; // ms
    /**
     * Pause after each failed permission check; only these pauses are added to the waited time.
     */
    private static final long WAIT_RATE = 5_000; // ms
    /**
     * One extra 30-second pause taken after the permissions are first reported as available,
     * before discovery continues.
     */
    private static final long WAIT_DELAY = 30_000; // ms
    
    /**
     * run refresh discovery item
     */
    public void run(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {
        // Stays null until the exclusive lock is taken. The catch block uses this to tell a lock
        // failure from a later failure, and only a locked item is set INACCESSIBLE.
        LockResult lock = null;

        // getting initial statuses
        Office365DiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read before locking and reattaching, from the item as it was passed in,
        // and are used only to pick the alert title if this method fails.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending(); // is it new discovery item?
        // doRefresh handles its own discovery failures and does not rethrow them, so this try
        // mostly fails during locking or reattaching. The method returns normally even after a
        // failed discovery.
        try {
            // locking
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("office365.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);

            // reattaching on purpose of actualizing all changes and parameters
            di = gr.reattach(di);
            
            // "lock" variable will be released in finally block
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // Only a LockServiceException thrown before the lock was taken can be skipped, and
            // only when the request allows it; the finally block still runs.
            if (lock==null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                // the request allows skipping on lock failure:
                // no alarms are raised in this case
                return;
            }
            // Errors raised while building or sending the alarm or alert are only logged, so they
            // cannot replace the original failure, which is rethrown below.
            try {
                // generating event
                String reason = Utils.getDescription(t);
                AbstractEvent alarm;
                // Uses a generic EventError63 carrying the error's description, without the cause
                // analysis that handleFailure performs.
                alarm = new EventError63(
                        di,
                        getDiTypeName(),
                        reason);

                // showing an alarm
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // Picks the title the same way handleFailure does: cannot-add wins for a new
                    // item, then cannot-edit when changes are pending, otherwise cannot-refresh.
                    String title = Lang.get(
                            isNew ? "office365.event.di.cannot.add.title"
                                    : hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title");
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                alerter.error(e);
            }

            // setting inaccessible status instead of staying in updating state
            if (lock != null) {
                // Happens only when this call took the lock, so a failed lock attempt leaves the
                // item's state as it was. A failure here is logged and the original error is still
                // rethrown.
                try {
                    office365DiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (Office365DiscoveryServiceException e) {
                    alerter.error(e);
                }
            }

            // Every failure that is not skipped reaches the caller wrapped in
            // Office365DiscoveryServiceException, after the alarm or alert and the state change
            // have been attempted.
            throw new Office365DiscoveryServiceException(t);
        } finally {
            // releasing a lock
            lockService.unlock(lock);
        }
    }

    /**
     * type name for using in messages (for alarms and alerts)
     */
    private static I18nKey getDiTypeName() {
        // Shared by the alarms, the alerts and the started, updated and failed events, so all of
        // them name the item the same way.
        return Lang.toKey("name.office365.di");
    }

    /**
     * the refresh implementation itself
     */
    private void doRefresh(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {

        // starting new discovery session
        DateTime start = DatetimeUtils.getCurrentDatetime();

        // initial statuses
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending(); // is it new discovery item?

        // starting event info
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        // The same event info object goes to the started, updated and failed events of this
        // session. isNew is read again from the reattached item. start is the timestamp given to
        // every discovered object, the reference time for marking, and the base for the elapsed
        // seconds.
        discoveryItemEventInfo.setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.toKey("name.office365"));

        // starting event
        alerter.l7info(
                Options.prefixedBy(di),
                "office365.services.discovery.starting",
                di.getTenantId(), di.getId());

        // The started event is also the source of the progress listener, so later progress reports
        // update this event.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                new DiscoveryItemUpdateStartedEvent(
                        discoveryItemEventInfo));

        // enabling event progress
        ProgressListener pl = getProgressListener(event, di);

        // Any failure inside this try ends in the catch below, which reports it and does not
        // rethrow.
        try {
            // marking updating status
            office365DiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // preparing library host config
            // note: DiscoveryItem -> HostInfo model changes causes changes here
            CertificateInfo certificateInfo = di.getAuthType().isCertificate()
                    ? Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid())
                    : null;
            // Tenant, client id and client secret always go into the host info. Certificate info
            // is loaded only for certificate authentication and is null otherwise.
            ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(
                    di.getTenantId(), di.getClientId(), di.getClientSecret(),
                    certificateInfo);

            // preparing ms dependent logger info
            // note: here we have an access to global internal dependent logger and this is a good place to pass it to further chains
            LoggerInfo loggerInfo = new LoggerInfo(
                    alerter.getLogger(),
                    alerterDump.getLogger(),
                    alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            
            // The selected services decide the required permissions, the checks and discovery
            // branches below, and the marking of inventory items.
            List<DISCOVERY_SERVICE> discoveryServices = di.getDiscoveryServices();

            // When the item's permissions were granted automatically, discovery first waits until
            // Graph reports every permission the selected services need. After five minutes the
            // wait ends even if they never appear, and discovery continues.
            if (di.isPermissionsAutoGranted()) {
                waitForPermissionsAvailable(exchangeGraphHostInfo, loggerInfo, getRequiredMsGraphPermissions(discoveryServices));
                
                // Reattached again after the wait, which can last minutes; then the flag is
                // cleared and saved so the next refresh does not wait again.
                di = gr.reattach(di);
                di.setPermissionsAutoGranted(false);
                gr.save(di);
            }

            // Read once per refresh, with false as the default, and passed to the Graph service
            // used for discovery.
            boolean skipThrottledItems = settingsService
                    .getBooleanValue("system.inventory.o365.skip.throttled.items", false);
            // Assigned inside the try-with-resources block so it can still be used after the Graph
            // service has been closed.
            Map<HasTypeId, Set<Long>> plannedForRemoval;

            // One Graph service serves both discovery and marking and is closed when the block
            // ends, so marking must stay inside the block. Discovery reports into the first 90
            // percent of the progress; the rest is reported after ICT and removal.
            try (ExchangeGraphService exchangeService = new ExchangeGraphService(
                exchangeGraphHostInfo,
                loggerInfo,
                skipThrottledItems)) {
                // running discovery of office365 items
                runExchangeDiscovery(
                        di,
                        discoveryServices,
                        exchangeService,
                        exchangeGraphHostInfo,
                        isNew,
                        start,
                        pl.withSpan(0, 90));
                // running mark deleted operation after discovery
                plannedForRemoval = markInventoryItemsOperation.run(
                        di,
                        exchangeService,
                        discoveryServices,
                        start);
            } catch (Throwable t) {
                // throwing exchange graph exception
                throw new Office365DiscoveryServiceException(t);
            }

            // run ICT after discovery at least
            try {
                // Built with the sync factory and run after discovery and marking but before
                // removal. An error is only logged, so the refresh can still finish.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                        CommonConstants.HvType.OFFICE365));
            } catch (Throwable t) {
                alerter.error(t);
            }

            // removing the items planned for removal
            removeInaccessibleItems(di, plannedForRemoval);

            // ending event progress
            pl.report(100);

            // marking a new state and status
            di = office365DiscoveryItemService.setState(di, Stateful.STATE.OK, false);

            // current datetime to top last refresh
            DateTime finish = DatetimeUtils.getCurrentDatetime();

            // ending event
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(
                    discoveryItemEventInfo,
                    Seconds.secondsBetween(start, finish).getSeconds(),
                    di, isNew));
        } catch (Throwable t) {
            // ending progress
            alerter.error(t);
            // Resets progress to 0; the failed event then records the seconds from the session
            // start to now.
            pl.report(0);

            // fail event
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(
                    discoveryItemEventInfo,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    di, isNew));

            // Each recovery step has its own try, so a failure while choosing or sending the alarm
            // still lets the item be set INACCESSIBLE.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            // The item is set INACCESSIBLE for any failure in this method, including throttling
            // and uniqueness problems.
            try {
                // status changing
                office365DiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }
    
    
    /**
     * Collects the union of the permission names for each selected service. The set keeps names
     * shared by several services only once, such as the optional mailbox permissions added by both
     * Exchange services, and the returned list has no fixed order. An empty service list gives an
     * empty list. A service without a case throws FeatureNotSupportedException, which fails the
     * refresh.
     */
    private static List<String> getRequiredMsGraphPermissions(
            List<DISCOVERY_SERVICE> discoveryServices) {
        final Set<String> requiredPermissions = new HashSet<String>();
        for (DISCOVERY_SERVICE discoveryService : discoveryServices) {
            switch (discoveryService) {
            case EXCHANGE_ONLINE:
                requiredPermissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
                requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                break;
            case EXCHANGE_ONLINE_GROUP:
                requiredPermissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
                requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
                break;
            case ONE_DRIVE:
                requiredPermissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
                break;
            case SHARE_POINT:
                requiredPermissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
                break;
            case TEAM:
                requiredPermissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
                break;
            default:
                throw new FeatureNotSupportedException(
                    "Unsupported service: " + discoveryService);
            }
        }
        return new ArrayList<String>(requiredPermissions);
    }

    /**
     * Polls Graph until it reports every listed permission or MAX_WAIT_TIME is used up, and
     * returns without an error either way. For example, if the permissions appear at the third
     * check, the method sleeps 5 s twice and then 30 s. If they never appear, 60 checks with
     * 5-second pauses take at least 300 s.
     */
    private void waitForPermissionsAvailable(
            ExchangeGraphHostInfo exchangeGraphHostInfo,
            LoggerInfo loggerInfo,
            List<String> permissions) {
        // Counts only the pauses, not the time each check takes, so the real wait is longer than
        // MAX_WAIT_TIME.
        long waited = 0;
        while (waited < MAX_WAIT_TIME) {
            if (!arePermissionsAvailable(exchangeGraphHostInfo, loggerInfo, permissions)) {
                try {
                    Thread.sleep(WAIT_RATE);
                } catch (InterruptedException ex) {
                    // An interruption is logged and the loop continues, still adding WAIT_RATE to
                    // the waited time.
                    alerter.error(ex);
                }
                waited += WAIT_RATE;
            } else {
                // extra delay once the permissions are reported as available
                try {
                    Thread.sleep(WAIT_DELAY);
                } catch (InterruptedException ex) {
                    // The break below ends the loop even when this pause was interrupted.
                    alerter.error(ex);
                }
                break;
            }
        }
    }

    /**
     * Opens a short-lived Graph service for a single check and compares its permission list with
     * the required one. Any error, including a failed connection, counts as not yet available, so
     * the caller keeps waiting.
     */
    private boolean arePermissionsAvailable(
            ExchangeGraphHostInfo exchangeGraphHostInfo,
            LoggerInfo loggerInfo,
            List<String> permissions) {
        try (ExchangeGraphService exchangeService = new ExchangeGraphService(
                exchangeGraphHostInfo,
                loggerInfo)) {
            final List<String> currentPermissions = exchangeService.getPermissionList();
            // containsAll ignores order and extra permissions, so an empty required list is
            // satisfied at the first check.
            return currentPermissions.containsAll(permissions);
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * running full inventory discovery for an Office365 type
     *
     * @param di discovery item to be discovered
     * @param exchangeGraphService exchange graph service which is already authenticated by credentials
     * @param exchangeGraphHostInfo Hostname Info which is using for exchange graph service
     * @param timestamp Last Updated Datetime
     * @param pl progress listener
     */
    private void runExchangeDiscovery(final Office365DiscoveryItem di,
            final List<DISCOVERY_SERVICE> discoveryServices,
            final ExchangeGraphService exchangeGraphService,
            final ExchangeGraphHostInfo exchangeGraphHostInfo,
            final boolean isNew,
            final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {

        // Runs in a fixed order: uniqueness, permissions, the optional username and password
        // check, type groups, users, user mailboxes, group mailboxes, OneDrives, Teams and
        // SharePoint sites. Any failure is wrapped in Office365DiscoveryServiceException and stops
        // the remaining steps.
        try {
            // Used as the number of semaphore permits for both Teams and SharePoint, that is, how
            // many team or site tasks may run at the same time.
            Integer workThreadCount = settingsService
                    .getIntegerValue("system.ms365.discovery.root.objects.thread.count");
            // start
            Instant discoveryStart = Instant.now();
            // >>> DISCOVERING

            // checking uniqueness
            checkUniqueness(di, isNew);

            // Check whether the Role Permissions are empty or not
            if (CollectionUtils.isEmpty(exchangeGraphService.getPermissionList())) {
                // An empty permission list fails before any other check. The same all-services
                // message is used below when none of the five service permissions is present.
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.all.services"));
            }
            // Check the username and the password
            if (!StringUtils.isEmpty(di.getUsername()) &&
                !StringUtils.isEmpty(di.getPassword())) {
                // The username and password check runs only when both are set and at least one
                // selected service is in the list that requires an explicit check.
                if (CollectionUtils.containsAny(
                        discoveryServices,
                        DISCOVERY_SERVICE.getExplicitUsernamePasswordCheckServices())) {
                    // Both stay null for non-certificate authentication and are passed to the
                    // token check as null.
                    PrivateKey privateKey = null;
                    X509Certificate certificate = null;
                    if (di.getAuthType().isCertificate()) {
                        final CertificateInfo certificateInfo = 
                                Office365Utils.getCertificateInfo(
                                        gr,
                                        di.getClientCertificateVid());
                        // The certificate data is opened with its password; the pair's first value
                        // is the private key and the second is the certificate.
                        final Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils
                                .getCertificateInfo(
                                        certificateInfo.getCertificateData(),
                                        certificateInfo.getPassword());
                        privateKey = certificatePair.getOne();
                        certificate = certificatePair.getTwo();
                    }
                    // Ensures user/pass belongs to registered app in Office365
                    exchangeGraphService.checkOAuth2ClientCredentialToken(
                        di.getUsername(),
                        di.getPassword(),
                        di.getTenantId(),
                        di.getClientId(),
                        di.getClientSecret(),
                        privateKey,
                        certificate);
                }
            }

            // Discover for which services the current user has permissions
            alerter.l7info(
                Options.prefixedBy(di),
                "office365.services.discovery.detected.permissions",
                String.join(",", exchangeGraphService.getPermissionList()));
            // Check selected discovery items with exist permissions
            final boolean hasUserMailboxPermissions = exchangeGraphService.hasUserMailboxPermissions();
            final boolean hasGroupMailboxPermissions = exchangeGraphService.hasGroupMailboxPermissions();
            final boolean hasOneDrivePermissions = exchangeGraphService.hasOneDrivePermissions();
            final boolean hasSharePointPermissions = exchangeGraphService.hasSharePointPermissions();
            final boolean hasTeamPermissions = exchangeGraphService.hasTeamPermissions();
            // Each selected-service flag pairs with one permission flag above for the checks that
            // follow.
            final boolean allowDiscoverUserMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE);
            final boolean allowDiscoverGroupMailbox = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
            final boolean allowDiscoverOneDrive = discoveryServices.contains(DISCOVERY_SERVICE.ONE_DRIVE);
            final boolean allowDiscoverSharePoint = discoveryServices.contains(DISCOVERY_SERVICE.SHARE_POINT);
            final boolean allowDiscoverTeam = discoveryServices.contains(DISCOVERY_SERVICE.TEAM);
            // The first matching branch decides the message. With no permission for any service,
            // the all-services message is used. Otherwise the first selected service that lacks
            // permission fails the refresh, checked in this order: user mailbox, group mailbox,
            // OneDrive, SharePoint, Teams. Example: with OneDrive and Teams selected and only the
            // Teams permission, the OneDrive message is used.
            if (!hasUserMailboxPermissions
                    && !hasOneDrivePermissions
                    && !hasSharePointPermissions
                    && !hasGroupMailboxPermissions
                    && !hasTeamPermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.all.services"));
            } else if (allowDiscoverUserMailbox
                    && !hasUserMailboxPermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.user.mailbox"));
            } else if (allowDiscoverGroupMailbox
                    && !hasGroupMailboxPermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.group.mailbox"));
            } else if (allowDiscoverOneDrive
                    && !hasOneDrivePermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.onedrive"));
            } else if (allowDiscoverSharePoint
                    && !hasSharePointPermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.sharepoint"));
            } else if (allowDiscoverTeam
                    && !hasTeamPermissions) {
                throw new InsufficientPermissionsException(Lang.get("office365.services.discovery.no.permissions.teams"));
            }
            // Each parent type group is added before its children, and discoverTypeGroups handles
            // the list in that order. The discovery methods later look these groups up by type, so
            // a group must be listed here for every service whose branch runs below.
            List<Office365TypeGroup> office365TypeGroups = new ArrayList<>();
            if (allowDiscoverUserMailbox
                    || allowDiscoverGroupMailbox) {
                // MAILBOX type group
                final Office365TypeGroup mailBoxTypeGroup = Office365Utils.getMailboxTypeGroup();
                office365TypeGroups.add(mailBoxTypeGroup);
                // Selecting user mailboxes adds both the user and the other mailbox groups,
                // because discoverUserMailboxes files shared mailboxes under the other group.
                if (allowDiscoverUserMailbox) {
                    // USER MAILBOX type group
                    final Office365TypeGroup userMailBoxTypeGroup = Office365Utils.getUserMailboxTypeGroup()
                            .setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(userMailBoxTypeGroup);
                    // OTHER MAILBOX type group
                    final Office365TypeGroup otherMailBoxTypeGroup = Office365Utils.getOtherMailboxTypeGroup()
                            .setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(otherMailBoxTypeGroup);
                }
                if (allowDiscoverGroupMailbox) {
                    // GROUP MAILBOX type group
                    Office365TypeGroup groupMailBoxTypeGroup = Office365Utils.getGroupMailboxTypeGroup()
                            .setParentTypeGroup(mailBoxTypeGroup);
                    office365TypeGroups.add(groupMailBoxTypeGroup);
                }
            }
            // The OneDrive parent and its user child are both built first, then added parent
            // first.
            if (allowDiscoverOneDrive) {
                // ONEDRIVE type group
                final Office365TypeGroup oneDriveTypeGroup = Office365Utils.getOneDriveTypeGroup();
                // USER ONEDRIVE type group
                final Office365TypeGroup userDriveTypeGroup = Office365Utils.getUserOneDriveTypeGroup()
                        .setParentTypeGroup(oneDriveTypeGroup);
                office365TypeGroups.add(oneDriveTypeGroup);
                office365TypeGroups.add(userDriveTypeGroup);
            }
            // The three SharePoint groups all have the site group as parent, and the site group is
            // added first.
            if (allowDiscoverSharePoint) {
                // SHAREPOINT SITE type group
                final Office365TypeGroup sharePointSiteTypeGroup = Office365Utils.getSharePointSiteTypeGroup();
                // SHAREPOINT PERSONAL type group
                final Office365TypeGroup sharePointPersonalTypeGroup = Office365Utils.getSharePointPersonalTypeGroup()
                        .setParentTypeGroup(sharePointSiteTypeGroup);
                // SHAREPOINT NON PERSONAL type group
                final Office365TypeGroup sharePointNonPersonalTypeGroup = Office365Utils.getSharePointNonPersonalTypeGroup()
                        .setParentTypeGroup(sharePointSiteTypeGroup);
                // SHAREPOINT SITE GROUP type group
                final Office365TypeGroup sharePointGroupTypeGroup = Office365Utils.getSharePointSiteGroupTypeGroup()
                        .setParentTypeGroup(sharePointSiteTypeGroup);
                office365TypeGroups.add(sharePointSiteTypeGroup);
                office365TypeGroups.add(sharePointNonPersonalTypeGroup);
                office365TypeGroups.add(sharePointPersonalTypeGroup);
                office365TypeGroups.add(sharePointGroupTypeGroup);
            }
            if (allowDiscoverTeam) {
                // TEAM type group
                office365TypeGroups.add(Office365Utils.getTeamTypeGroup());
            }
            // discover type groups
            discoverTypeGroups(di, office365TypeGroups, timestamp);
            
            // Progress inside the 0 to 90 span given by doRefresh: 5 after the type groups, then
            // each service branch takes 30 more, capped at 100. With every service selected: user
            // mailboxes 5 to 35, group mailboxes 35 to 65, OneDrives 65 to 95, Teams 95 to 100;
            // SharePoint's short step and its span both stay at 100.
            int currentProgress = 0;
            pl.report(currentProgress = increaseProgressShort(currentProgress));
            
            // count of total users, used for users discovery and license count
            List<User> users = new ArrayList<>();
            // users with email address
            List<User> usersWithMail = new ArrayList<>();
            // all users who have licenses and mailboxes
            List<String> licensedUserIds = new ArrayList<>();
            // Maps a user id to its mailbox type string. It stays empty when users are not fetched
            // or the lookup fails, and it is also passed to Teams and SharePoint discovery.
            Map<String, String> mailboxTypeMap = new HashMap<>();
            // Ids of users that ExchangeUtils excludes from license counting; filled only when
            // OneDrive or SharePoint is selected.
            List<String> ignoreLicenceCountingUsers = new ArrayList<>();

            // count of total groups, used for group mailboxes discovery and license count
            List<Group> groups = new ArrayList<>();
            // Group lists are filled only by the group mailbox branch or, if both are still empty,
            // by the SharePoint branch.
            List<String> groupIds = new ArrayList<>();
            // Users are fetched only for the services that use them; with only group mailboxes or
            // Teams selected, the user lists and the type map stay empty.
            if (allowDiscoverUserMailbox
                    || allowDiscoverOneDrive
                    || allowDiscoverSharePoint) {
                // All users come from one call. The full list feeds the OneDrive candidates and
                // the license-ignore list; the filtered list below feeds everything else.
                users = exchangeGraphService.getUsers().getUsers();
                // Only users with a mail address are used for mailbox types, user mailbox
                // discovery and the licensed id list.
                usersWithMail = users.stream().filter(u -> u.mail != null).collect(Collectors.toList());
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.users",
                        users.size());
                // A failed mailbox type lookup is logged and discovery continues with the empty
                // map. In that case licensedUserIds ends up empty, because no user passes the
                // containsKey test.
                try {
                    mailboxTypeMap = getMailboxTypeMap(
                            usersWithMail,
                            exchangeGraphService);
                } catch (Exception ex) {
                    alerter.l7warn(
                        Options.prefixedBy(di),
                        "office365.services.discovery.cannot.get.user.type");
                    // swallow exception; fallback to default map
                    alerter.error(ex);
                }
                if (allowDiscoverOneDrive
                        || allowDiscoverSharePoint) {
                    // Built from all users, including those without a mail address.
                    ignoreLicenceCountingUsers = getIgnoreLicenseCountingUsers(users);
                    // log detected users which should ignore in license count
                    alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.users.ignore.license.counting",
                        String.join(",", ignoreLicenceCountingUsers));
                }
                // Copied to a final local because the lambda below needs an effectively final
                // variable and mailboxTypeMap is reassigned above. A user counts as licensed only
                // if it is a member, holds a license, has an entry in the map and that entry is
                // USER. Example: a licensed member whose mailbox type is SHARED is left out.
                final Map<String, String> finalMailboxTypeMap = mailboxTypeMap;
                // find users who have license and has a mailbox
                licensedUserIds = usersWithMail.stream().filter(
                    // user whose type is member and has license
                    user -> USER_TYPE.MEMBER.equals(USER_TYPE.fromValue(user.userType))
                            && Office365Utils.hasLicense(user)
                    // with a mailbox
                    && finalMailboxTypeMap.containsKey(user.id)
                    // with user mailbox type only
                    && MAILBOX_TYPE.USER.equals(MAILBOX_TYPE.fromValue(finalMailboxTypeMap.get(user.id)))
                    ).map(user -> user.id).collect(Collectors.toList());
            }
            // >>> DISCOVER USER EXCHANGE
            // >>> DISCOVER GROUP EXCHANGE
            // >>> DISCOVER USER ONEDRIVE
            if (allowDiscoverUserMailbox
                    || allowDiscoverGroupMailbox
                    || allowDiscoverOneDrive) {
                // >>> DISCOVER USER EXCHANGE
                if (allowDiscoverUserMailbox) {
                    // The span runs from the current value to 30 more, and currentProgress is
                    // moved to that end inside the same expression.
                    discoverUserMailboxes(di, usersWithMail, mailboxTypeMap, timestamp,
                            pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
                } else {
                    // log skip msg
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.exchange.skip");
                }
                // >>> DISCOVER GROUP EXCHANGE
                if (allowDiscoverGroupMailbox) {
                    // Groups are fetched here only for group mailboxes. The ids of groups with a
                    // non-empty id are kept for SharePoint, which uses them to find group sites.
                    groups = exchangeGraphService.getGroups().getGroups();
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.detected.groups",
                            groups.size());
                    groupIds = groups.stream()
                                    .filter(group -> !StringUtils.isEmpty(group.id))
                                    .map(group -> group.id)
                                    .collect(Collectors.toList());
                    discoverGroupMailboxes(di, groups, timestamp,
                            pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
                } else {
                    // log skip msg
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.exchange.skip");
                }
                // >>> DISCOVER USER ONEDRIVE
                if (allowDiscoverOneDrive) {
                    // OneDrive candidates come from all users, not only those with mail: members
                    // holding a license, with no mailbox requirement.
                    List<String> licensedUserIdsForOneDrive = users
                            .stream()
                            .filter(
                                    user -> USER_TYPE.MEMBER.equals(USER_TYPE.fromValue(user.userType))
                                            && Office365Utils.hasLicense(user))
                            .map(user -> user.id).collect(Collectors.toList());
                    // get onedrive of users
                    GetOneDrivesResponse getUserOneDrivesResponse =
                            getOneDrives(
                                    di,
                                    exchangeGraphService,
                                    licensedUserIdsForOneDrive);
                    // Only drives that were found and have an owner user id are in this list, so
                    // it can be shorter than the candidate list.
                    List<Drive> userOneDrives = getUserOneDrivesResponse.getDrives();
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.detected.onedrives",
                            userOneDrives.size());
                    discoverUserOneDrives(
                            exchangeGraphService,
                            di,
                            userOneDrives,
                            ignoreLicenceCountingUsers,
                            timestamp,
                            pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
                } else {
                    // log skip msg
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.onedrive.skip");
                }
            }
            // >>> DISCOVER TEAM
            if (allowDiscoverTeam) {
                // The Teams duration is logged as minutes/milliseconds under the same message that
                // SharePoint and the whole inventory use.
                Instant start = Instant.now();
                List<Team> teamList = exchangeGraphService.getTeams();
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.teams",
                        teamList.size(),
                        workThreadCount);
                // With no teams, no progress span is used and currentProgress stays where it was.
                if (!teamList.isEmpty()) {
                    discoverTeams(
                            di,
                            exchangeGraphService,
                            teamList,
                            mailboxTypeMap,
                            timestamp,
                            pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), workThreadCount);
                }
                Instant end = Instant.now();
                Duration duration = Duration.between(start, end);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.duration",
                        "Teams", duration.toMinutes() + "/" + duration.toMillis());
            } else {
                // log skip msg
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.teams.skip");
            }
            // >>> DISCOVER SHAREPOINT
            if (allowDiscoverSharePoint) {
                // The site listing receives the item's username and password, the licensed user
                // ids and the host info; the short progress step is taken after it returns.
                Instant start = Instant.now();
                // Get SharePoint sites
                GetSharePointsResponse getSharePointsResponse =
                        exchangeGraphService.getSharePointSites(
                                di.getUsername(),
                                di.getPassword(),
                                licensedUserIds,
                                exchangeGraphHostInfo);
                pl.report(currentProgress = increaseProgressShort(currentProgress));
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.sites",
                        getSharePointsResponse.getRootSites().size(),
                        workThreadCount);
                // if group handling skipped already, need to fetch groups from graph
                if (groups.isEmpty() && groupIds.isEmpty()) {
                    // this is for by pass group mailbox discovery
                    // read group
                    // finds corresponding groupId 
                    // add to groupIds
                    groups = exchangeGraphService.getGroups().getGroups();
                    // Reached when both group lists are empty. This happens when group mailboxes
                    // were not selected, and also when they were selected but returned no groups.
                    // Groups are then fetched again so sites can be classified.
                    alerter.l7info(
                            Options.prefixedBy(di),
                            "office365.services.discovery.detected.groups",
                            groups.size());
                    groupIds = groups.stream()
                                    .filter(group -> !StringUtils.isEmpty(group.id))
                                    .map(group -> group.id)
                                    .collect(Collectors.toList());
                }
                
                // A copy of the licensed ids with the ignored ones removed, so licensedUserIds
                // itself is unchanged. Example: licensed a, b and c with b ignored gives a and c.
                final List<String> allLicenceCountingUsers = new ArrayList<>(licensedUserIds);
                allLicenceCountingUsers.removeAll(ignoreLicenceCountingUsers);
                discoverSharePoints(
                        di,
                        getSharePointsResponse,
                        exchangeGraphService,
                        timestamp,
                        pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)),
                        allLicenceCountingUsers,
                        mailboxTypeMap,
                        groupIds, workThreadCount);
                Instant end = Instant.now();
                Duration duration = Duration.between(start, end);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.detected.duration",
                        "SharePoint", duration.toMinutes() + "/" + duration.toMillis());
            } else {
                // log skip msg
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.sharepoint.skip");
            }
            
            // Closes this method's progress span at 100, whichever services ran.
            pl.report(100);
            // END
            Instant discoveryEnd = Instant.now();
            // Covers the whole discovery, measured from just before the uniqueness check.
            Duration duration = Duration.between(discoveryStart, discoveryEnd);
            alerter.l7info(
                    Options.prefixedBy(di),
                    "office365.services.discovery.detected.duration",
                    "Inventory", duration.toMinutes() + "/" + duration.toMillis());
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
    }
    
    /**
     * Get one drives of users
     * 
     * @param di discovery item to be discovered
     * @param exchangeGraphService exchange graph service which is already authenticated by
     *        credentials
     * @param userIds user ids
     * @return Get one drives response
     */
    private GetOneDrivesResponse getOneDrives(
            final Office365DiscoveryItem di,
            final ExchangeGraphService exchangeGraphService,
            List<String> userIds) throws ExchangeGraphServiceException {
        // Asks Graph for each user's drive one at a time. A null drive is skipped silently, and a
        // drive without an owner user id is skipped with a warning.
        final List<Drive> drives = new ArrayList<>();
        for (final String userId : userIds) {
            // get user OneDrive
            final Drive drive = exchangeGraphService.getOneDrive(userId);
            if (drive != null) {
                if(isDriveValid(di, drive, userId)){
                    drives.add(drive);
                }
                continue;
            }
        }
        return new GetOneDrivesResponse(
                drives);
    }
    
    /**
     * A drive is valid only when owner, owner.user and owner.user.id are all set. Otherwise a
     * warning names the user id, and in debug mode the whole drive object is dumped recursively to
     * the dump logger.
     */
    private boolean isDriveValid(
            final Office365DiscoveryItem di, 
            Drive drive, 
            String userId) {
        if(drive.owner == null 
                || drive.owner.user == null 
                || drive.owner.user.id == null) {
            alerter.l7warn(
                    Options.prefixedBy(di),
                    "office365.services.discovery.onedrive.incorrect", 
                    userId);
            
            // dump the corrupt data
            if(GlobalSettingsService.isDebugMode()){
                alerterDump.l7info(
                    Options.prefixedBy(di), 
                    "office365.services.discovery.item.start.dump",
                    Office365Utils.getClassName(drive),
                    ReflectionToStringBuilder.toString(
                            drive, ToStringRecursiveStyle.getInstance()));
            }
            return false;
        }
        return true;
    }

    /**
     * Adds 5 and caps at 100; for example 97 gives 100.
     */
    private static int increaseProgressShort(int currentProgress) {
        return Math.min(currentProgress + 5, 100);
    }

    /**
     * Adds 30 and caps at 100, giving the end of the next span; for example 5 gives 35 and 95
     * gives 100.
     */
    private static int increaseProgressLong(int currentProgress) {
        return Math.min(currentProgress + 30, 100);
    }

    /**
     * discover type groups
     *
     * @param di discovery item
     * @param office365TypeGroups which should to discover
     * @param timestamp Last Updated Datetime
     */
    private void discoverTypeGroups(
        final Office365DiscoveryItem di,
        final List<Office365TypeGroup> office365TypeGroups,
        final DateTime timestamp) throws Office365DiscoveryServiceException {
        // Discovers each listed type group in list order with the same item and timestamp; the
        // first failure stops the loop and is wrapped.
        try {
            for (Office365TypeGroup typeGroup : office365TypeGroups) {
                final DiscoverTypeGroupRequest typeGroupRequest = new DiscoverTypeGroupRequest(
                        typeGroup,
                        di,
                        timestamp);
                office365TypeGroupService.discover(typeGroupRequest);
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Discover the given mailboxes
     *
     * Type groups for both kinds of mailboxes (USER and SHARED) are already discovered;
     * which one is assigned to a mailbox depends on its mailbox type.
     *
     * @param di discovery item to be discovered
     * @param mailboxes which should to discover
     * @param mailboxTypeMap Mailbox type info map
     * @param timestamp Last Updated Datetime
     */
    private void discoverUserMailboxes(
            final Office365DiscoveryItem di,
            final List<User> mailboxes,
            final Map<String, String> mailboxTypeMap,
            final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        // Reports 100 times the count so far divided by the total, within the given span. Example:
        // four mailboxes report 25, 50, 75 and 100. An empty list never enters the loop, so the
        // division never runs with a zero total.
        try {
            final int total = mailboxes.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered mailbox type groups
            final Office365TypeGroup typeGroupUser = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_MAILBOX);
            final Office365TypeGroup typeGroupOther = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.OTHER_MAILBOX);
            for (final User physicalMailbox : mailboxes) {
                final int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                // A user missing from the type map gives a null string here, which is passed to
                // MAILBOX_TYPE.fromValue; only SHARED selects the other group.
                final String mailboxTypeString = mailboxTypeMap.get(physicalMailbox.id);
                final MAILBOX_TYPE mailboxType = MAILBOX_TYPE.fromValue(mailboxTypeString);
                // Exchange mailbox discovery request. Contains all related to exchange op.
                final DiscoverMailboxRequest mailboxDiscoverRequest = new DiscoverMailboxRequest(
                    physicalMailbox,
                    mailboxType,
                    mailboxType == MAILBOX_TYPE.SHARED
                        // SHARED mailboxes go to the other type group
                        ? typeGroupOther
                        // and the rest to the user type group
                        : typeGroupUser,
                    di,
                    timestamp);
                // discovering the mailbox
                final ExchangeMailbox mailbox = exchangeMailboxService.discover(mailboxDiscoverRequest);
                // A null result only logs a warning with the user's display name, and the loop
                // continues with the next user.
                if (mailbox == null) {
                    alerter.l7warn(
                            Options.prefixedBy(di),
                            "office365.services.discovery.no.mailbox",
                            physicalMailbox.displayName, OWNER_TYPE.USER.getValue());
                }
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        // Reported to the span listener after all mailboxes are done.
        pl.report(30);
    }

    /**
     * Discover the given group mailboxes
     *
     * @param di discovery item to be discovered
     * @param mailboxes which should to discover
     * @param timestamp Last Updated Datetime
     */
    private void discoverGroupMailboxes(
            final Office365DiscoveryItem di,
            final List<Group> mailboxes,
            final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        // Follows the user mailbox pattern, but every group goes into the single group mailbox
        // type group, and a null result is logged with the group's display name.
        try {
            final int total = mailboxes.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered mailbox type groups
            final Office365TypeGroup typeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_MAILBOX);
            for (final Group physicalMailbox : mailboxes) {
                final int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                final DiscoverGroupMailboxRequest groupMailboxDiscoverRequest = 
                        new DiscoverGroupMailboxRequest(
                                physicalMailbox,
                                typeGroup,
                                di,
                                timestamp);
                final ExchangeMailbox mailbox = exchangeMailboxService.discover(groupMailboxDiscoverRequest);
                if (mailbox == null) {
                    alerter.l7warn(
                            Options.prefixedBy(di),
                            "office365.services.discovery.no.mailbox",
                            physicalMailbox.displayName, OWNER_TYPE.GROUP.getValue());
                }
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(30);
    }

    /**
     * Discover the given groups
     *
     * @param di discovery item to be discovered
     * @param groups which should to discover
     * @param timestamp Last Updated Datetime
     */
    private void discoverGroups(final Office365DiscoveryItem di, final List<Group> groups,
            final DateTime timestamp,
            final ProgressListener pl) throws Office365DiscoveryServiceException {
        // Discovers each group through the group service with per-item progress and reports 100 at
        // the end; the first failure stops the loop and is wrapped.
        try {
            final int total = groups.size();
            AtomicInteger counter = new AtomicInteger(0);
            for (final Group group : groups) {
                final int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                // discover group
                DiscoverGroupRequest discoverGroupRequest = new DiscoverGroupRequest(
                        group,
                        di,
                        timestamp);
                office365GroupService.discover(discoverGroupRequest);
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(100);
    }

    /**
     * Discover the given user oneDrives
     *
     * @param exchangeGraphService exchange graph service which is already authenticated by credentials
     * @param di discovery item to be discovered
     * @param oneDrives which should to discover
     * @param ignoreLicenceCountingUsers user ids which shouldn't count on license count
     * @param timestamp Last Updated Datetime
     */
    private void discoverUserOneDrives(
            final ExchangeGraphService exchangeGraphService,
            final Office365DiscoveryItem di,
            final List<Drive> oneDrives,
            final List<String> ignoreLicenceCountingUsers,
            final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        // Each drive is discovered using the open Graph service, with the ignore list carried in
        // the request; the first failure stops the loop and is wrapped.
        try {
            final int total = oneDrives.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered user drive type group
            final Office365TypeGroup typeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_DRIVE);
            for (final Drive oneDrive : oneDrives) {
                final int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                final DiscoverOneDriveRequest discoverOneDriveRequest = 
                        new DiscoverOneDriveRequest(
                                oneDrive,
                                typeGroup,
                                di,
                                timestamp,
                                ignoreLicenceCountingUsers);
                oneDriveService.discoverUserOneDrive(
                        exchangeGraphService,
                        discoverOneDriveRequest);
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(60);
    }

    /**
     * Discover the given group oneDrives
     *
     * @param di discovery item to be discovered
     * @param oneDrives which should to discover
     * @param ignoreLicenceCountingUsers user ids which shouldn't count on license count
     * @param timestamp Last Updated Datetime
     */
    private void discoverGroupOneDrives(
            final Office365DiscoveryItem di,
            final List<Drive> oneDrives,
            final List<String> ignoreLicenceCountingUsers,
            final DateTime timestamp, final ProgressListener pl) throws Office365DiscoveryServiceException {
        // Works like the user OneDrive loop, but uses the GROUP_DRIVE type group and does not pass
        // the Graph service to the OneDrive service.
        try {
            final int total = oneDrives.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered group drive type group
            final Office365TypeGroup typeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_DRIVE);
            for (final Drive oneDrive : oneDrives) {
                final int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);
                final DiscoverOneDriveRequest discoverOneDriveRequest = 
                        new DiscoverOneDriveRequest(
                                oneDrive,
                                typeGroup,
                                di,
                                timestamp,
                                ignoreLicenceCountingUsers);
                oneDriveService.discoverGroupOneDrive(discoverOneDriveRequest);
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(60);
    }

    /**
     * Discover the given root sharePoints
     *
     * @param di discovery item
     * @param getSharePointsResponse to be discovered
     * @param exchangeGraphService exchange graph service which is already authenticated by credentials
     * @param timestamp Last Updated Datetime
     * @param pl progress listener
     * @param allLicenceCountingUsers user ids which count on license count
     * @param mailboxTypeMap Mailbox type info map
     * @param groupIds ids of the groups whose sites are group sites
     * @param siteThreadCount number of sites discovered in parallel
     */
    private void discoverSharePoints(final Office365DiscoveryItem di,
            final GetSharePointsResponse getSharePointsResponse,
            final ExchangeGraphService exchangeGraphService,
            final DateTime timestamp, final ProgressListener pl,
            final List<String> allLicenceCountingUsers,
            final Map<String, String> mailboxTypeMap,
            final List<String> groupIds, 
            int siteThreadCount) throws Office365DiscoveryServiceException {
        // Discovers root sites in parallel. A permit is taken before each task is queued and
        // released in the task's finally, so at most siteThreadCount tasks are in flight and the
        // loop blocks until a permit is free.
        try {
            // Read once and passed in every site request.
            final boolean optimizeDiscoveryTime = settingsService
                    .getBooleanValue("system.inventory.optimize.discovery.time", false);
            // root sites to discover
            final List<Site> rootSites = getSharePointsResponse.getRootSites();
            // Graph maps the group ids to the ids of their sites; a root site whose id is in this
            // list is handled as a group site.
            final List<String> groupSiteIds = exchangeGraphService
                    .getGroupSharePointSiteIds(groupIds);
            final int total = rootSites.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered sharepoint personal type group
            final Office365TypeGroup personalTypeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL);
            // getting pre-discovered sharepoint non personal type group
            final Office365TypeGroup nonPersonalTypeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL);
            // getting pre-discovered sharepoint group type group
            final Office365TypeGroup groupTypeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_GROUP);

            // discover the root sites
            AtomicInteger[] failed = new AtomicInteger[] {new AtomicInteger(0)};
            // Single-element arrays let the lambdas change shared values. Each failing task writes
            // its root cause here while holding the array's lock, so a later failure replaces an
            // earlier one.
            final Throwable[] firstFoundException = new Throwable[] {null};
            String taskName;
            
            final Semaphore siteDiscoverySemaphore = new Semaphore(siteThreadCount);
            for (final Site rootSite : rootSites) {
                // start each invocation in a separate thread
                siteDiscoverySemaphore.acquire();
                // The web URL is the task name only when both displayName and name are null;
                // otherwise name is used with a suffix.
                taskName = rootSite.displayName == null && rootSite.name == null ? rootSite.webUrl
                    : rootSite.name + " site discovery";
                alerter.info(taskName);
                // running site discovery
                taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
                    try {
                        // The counter is shared by all tasks, so progress values follow the order
                        // in which tasks run, not the order of the sites.
                        final int progress = 100 * counter.incrementAndGet() / total;
                        pl.report(progress);
                        final DiscoverRootSharePointRequest request;
                        // Group sites get the group type group and the GROUP owner type. Other
                        // sites are personal or non-personal according to
                        // SharePointUtils.isPersonalSite, with the USER owner type.
                        if (groupSiteIds.contains(rootSite.id)) {
                            // creating a discover group sharepoint request
                            request = new DiscoverRootSharePointRequest(di, groupTypeGroup, rootSite,
                                    getSharePointsResponse, exchangeGraphService, timestamp,
                                    optimizeDiscoveryTime, allLicenceCountingUsers,
                                    OWNER_TYPE.GROUP, mailboxTypeMap, null);
                        } else {
                            // creating a discover sharepoint request
                            request = new DiscoverRootSharePointRequest(di,
                                    (SharePointUtils.isPersonalSite(rootSite) ? personalTypeGroup 
                                            : nonPersonalTypeGroup),
                                    rootSite, getSharePointsResponse, exchangeGraphService, timestamp,
                                    optimizeDiscoveryTime, allLicenceCountingUsers,
                                    OWNER_TYPE.USER, mailboxTypeMap, null);
                        }
                        sharePointService.discoverRootSite(request);
                    } catch (Throwable t) {
                        // A failed site is logged and recorded while the other sites keep running;
                        // the error is thrown only after all tasks have ended.
                        alerter.error(t);
                        final Throwable rootCause = Utils.getRootCause(t);
                        failed[0].incrementAndGet();
                        synchronized(firstFoundException) {
                            firstFoundException[0] = rootCause;
                        }
                    } finally {
                        // Released in finally so a failing site still frees its permit; otherwise
                        // the acquire of all permits below would never return.
                        siteDiscoverySemaphore.release();
                    }
                });
            }
            // waiting for all queued site discoveries to finish
            siteDiscoverySemaphore.acquire(siteThreadCount);
            // Reaching this line means every queued task has returned its permit; the permits
            // taken by the full acquire are given straight back.
            siteDiscoverySemaphore.release(siteThreadCount);
            // A recorded root cause is rethrown here and wrapped by the catch below, so one failed
            // site fails the whole discovery after all sites have been tried.
            if(firstFoundException[0] != null) {
                throw firstFoundException[0];
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(60);
    }

    /**
     * Discover the given teams
     *
     * @param di discovery item to be discovered
     * @param exchangeGraphService for discovering parameters
     * @param teamList as main source for inventory
     * @param mailboxTypeMap Mailbox type info map
     * @param timestamp last update timestamp
     * @param siteThreadCount number of teams discovered in parallel
     */
    private void discoverTeams(final Office365DiscoveryItem di,
            final ExchangeGraphService exchangeGraphService,
            final List<Team> teamList,
            final Map<String, String> mailboxTypeMap,
            final DateTime timestamp, final ProgressListener pl, int siteThreadCount) throws Office365DiscoveryServiceException {
        // Teams use the same bounded parallel pattern as SharePoint sites, with the root object
        // thread count as the permits.
        try {
            final int total = teamList.size();
            AtomicInteger counter = new AtomicInteger(0);
            // getting pre-discovered team type group
            final Office365TypeGroup typeGroup = office365TypeGroupService
                    .getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.TEAM);
            AtomicInteger[] failed = new AtomicInteger[] {new AtomicInteger(0)};
            final Throwable[] firstFoundException = new Throwable[] {null};
            String taskName;
            
            final Semaphore teamDiscoverySemaphore = new Semaphore(siteThreadCount);
            for (final Team team : teamList) {
                // start each invocation in a separate thread
                teamDiscoverySemaphore.acquire();
                // Uses the web URL when the display name is null, otherwise the display name with
                // a suffix.
                taskName = (team.displayName == null 
                            ? team.webUrl 
                    : team.displayName + " team discovery");
                alerter.info(taskName);
                // running team discovery
                
                taskExecutorService.queue(taskName, BasicAccountInfo.create(), factory -> {
                    try {
                        final int progress = 100 * counter.incrementAndGet() / total;
                        pl.report(progress);
                        DiscoverTeamRequest discoverTeamRequest = new DiscoverTeamRequest(
                            team,
                            mailboxTypeMap,
                            typeGroup,
                            di,
                            exchangeGraphService,
                            timestamp);
                        final com.company.product.hypervisors.office365.discovery.core.model.Team localTeam = 
                            teamService.discover(discoverTeamRequest);
                        // Returning from the lambda ends only this task; its finally block still
                        // releases the permit.
                        if (localTeam == null) {
                            // the Team channels are not discovered when the Team itself is not
                            alerter.l7warn(
                                Options.prefixedBy(di),
                                "office365.services.discovery.no.team",
                                team.displayName);
                            return;
                        }
                        // get all Teams channels
                        final List<Channel> channels = exchangeGraphService
                            .getChannelsOfTeam(localTeam.getGuid());
                        // Channels are looked up by the stored team's GUID. A null or empty list
                        // is logged, and the team's task ends there.
                        if (channels == null || channels.isEmpty()) {
                            alerter.l7warn(
                                Options.prefixedBy(di),
                                "office365.services.discovery.team.has.no.channel",
                                localTeam.getName());
                            return;
                        }
                        // discover channels
                        for (Channel channel : channels) {
                            final DiscoverTeamChannelRequest discoverTeamChannelRequest = 
                                new DiscoverTeamChannelRequest(
                                    channel,
                                    localTeam,
                                    di,
                                    exchangeGraphService,
                                    timestamp);
                            // Channels are discovered one after another inside the team's task; a
                            // failing channel ends the task and is recorded like a team failure.
                            teamChannelService.discover(discoverTeamChannelRequest);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                        final Throwable rootCause = Utils.getRootCause(t);
                        failed[0].incrementAndGet();
                        synchronized(firstFoundException) {
                            firstFoundException[0] = rootCause;
                        }
                    } finally {
                        teamDiscoverySemaphore.release();
                    }
                });
            }
            // waiting for all queued team discoveries to finish
            teamDiscoverySemaphore.acquire(siteThreadCount);
            teamDiscoverySemaphore.release(siteThreadCount);
            if(firstFoundException[0] != null) {
                throw firstFoundException[0];
            }
        } catch (Throwable t) {
            // throwing exception
            throw new Office365DiscoveryServiceException(t);
        }
        pl.report(60);
    }

    /**
     * handling failure
     *
     * @param di target discovery item
     * @param preferredErrorTarget target to be used for error notification
     * @param originalException to detect cause of fail
     */
    private void handleFailure(Office365DiscoveryItem di,
            AbstractRequest.ERROR_TARGET preferredErrorTarget,
            Throwable originalException) {
        // initial statuses
        boolean isDuplicate = false;
        // The detection chain below sets at most one of these flags; isDifferent is set
        // separately.
        boolean isDifferent = false;
        boolean isKeyExpired = false;
        boolean isCertificateExpired = false;
        boolean isCertificateInvalid = false;
        boolean isAccessDenied = false;
        boolean isNotLicensed = false;
        boolean isInvalidLogin = false;
        boolean isEnabledMfa = false;
        boolean isThrottling = false;
        boolean isMicrosoftPersonalAccount = false;
        // Read again from the item, for the alert title and to decide whether a new item's
        // contents are removed.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending(); // is it new discovery item?
        Office365DiscoveryItem existingDi = null;

        // detecting fail reason in terms of alarms we have
        final Throwable rootCause = Utils.getRootCause(originalException);
        // Only the root cause is tested, in this order, and the first match wins; for example, a
        // cause recognised as an expired key is never also marked as access denied.
        if (Office365Utils.isKeyExpiredException(rootCause)) {
            isKeyExpired = true;
        } else if (Office365Utils.isCertificateExpiredException(rootCause)) {
            isCertificateExpired = true;
        } else if (Office365Utils.isCertificateInvalidException(rootCause)) {
            isCertificateInvalid = true;
        } else if (Office365Utils.isAccessDeniedException(rootCause)
                || Office365Utils.isAccessDeniedSharePointException(rootCause)
                // unconsented ClientId exception
                || Office365Utils.isNotConsentedClienIdException(rootCause)) {
            // Access denied covers general and SharePoint denials as well as a client id without
            // consent.
            isAccessDenied = true;
        } else if (Office365Utils.isNotLicensedException(rootCause)) {
            isNotLicensed = true;
        } else if (Office365Utils.isEnabledMfaException(rootCause)) {
            // multi-factor authentication is enabled
            isEnabledMfa = true;
        } else if (Office365Utils.isNotAuthorizedException(rootCause) 
                || Office365Utils.isNotAuthorizedSharePointException(rootCause) 
                || Office365Utils.isInvalidClientSecret(rootCause)) {
            isInvalidLogin = true;
        } else if (rootCause instanceof DuplicateOffice365AccountException) {
            isDuplicate = true;
            existingDi = ((DuplicateOffice365AccountException) rootCause).getExistingDi();
        } else if (rootCause instanceof ExchangeGraphThrottlingException) {
            isThrottling = true;    
        } else if (Office365Utils.isMicrosoftPersonalAccountException(rootCause)) {
            isMicrosoftPersonalAccount = true;
        }

        // Used as a refresh failure
        if (!isNew && rootCause instanceof DifferentOffice365AccountException) {
            // A different account counts only for an existing item, because checkUniqueness throws
            // this exception only when isNew is false; for a new item the cause falls through to
            // the generic alarm.
            isDifferent = true;
        }

        // Generating an alarm (selecting valid alarm type to be used)
        AbstractEvent alarm;
        // Alarms are chosen in a different order from detection: MFA, invalid login, access denied
        // and different account come first. A connection exception, tested directly on the root
        // cause, is picked before the not-licensed, throttling and personal-account alarms.
        // Anything unmatched gets EventError63 with the root cause's description.
        if (isEnabledMfa) {
            alarm = new EventError392(di);
        } else if (isInvalidLogin) {
            alarm = new Office365InvalidLoginAlarm(di);
        } else if (isAccessDenied) {
            alarm = new Office365AccessDeniedAlarm(di);
        } else if (isDifferent) {
            alarm = new Office365CannotEditParametersAlarm(di);
        } else if (isKeyExpired) {
            alarm = new EventError312(di);
        } else if (isCertificateExpired) {
            alarm = new EventError356(di);
        } else if (isCertificateInvalid) {
            alarm = new EventError358(di);
        } else if (isDuplicate) {
            // The duplicate alarm names the existing item taken from the exception.
            alarm = new EventError64(
                    di,
                    getDiTypeName(),
                    existingDi);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new Office365CannotConnectAlarm(di);
        } else if (isNotLicensed) {
            alarm = new Office365HasNoLicenseAlarm(di);
        } else if (isThrottling) {
            alarm = new Office365ThrottlingAlarm(di);
        } else if (isMicrosoftPersonalAccount) {
            alarm = new Office365MicrosoftPersonalAccountAlarm(di);
        } else {
            alarm = new EventError63(
                    di,
                    getDiTypeName(),
                    Utils.getDescription(rootCause));
        }

        // Sending either an alarm or an alert in terms of the error target
        try {
            // Either raises the alarm or attaches its description to the item as an alert under
            // the add, edit or refresh title.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(
                        isNew ? "office365.event.di.cannot.add.title"
                                : hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(
                        di,
                        new Alert(0L, title, alarm.getDescription()));
            }
            // A new item whose first discovery failed has its contents removed after the alarm or
            // alert; errors here are only logged.
            if (isNew) {
                // removing discovery item on failed new item creation
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * getting uniqueness of new office365 account in terms of DIs in the system
     *
     * @param di target item to check
     * @param isNew is it a new discovery item?
     */
    private void checkUniqueness(Office365DiscoveryItem di, boolean isNew) throws
            DifferentOffice365AccountException, DuplicateOffice365AccountException,
            Office365DiscoveryServiceException {
        // checking the account uniqueness
        final UniquenessAssessmentResult result = office365UniquenessDetector.isAccountUnique(di);

        // if uniqueness is not valid, the exception will be thrown
        switch (result.getResult()) {
            // An existing item whose settings match no stored account is treated as pointing at a
            // different account and fails; a new item that matches nothing passes.
            case NOTHING_FOUND:
                // if only in case when the current DI not in database (new one)
                // what means that current DI does not match to anything in database
                if (!isNew) {
                    // The new settings should refer to the same database account, otherwise
                    // the exception will be thrown
                    throw new DifferentOffice365AccountException();
                }
                break;
            // A match is accepted for new and existing items alike.
            case MATCH_FOUND:
                // for a new DI match is how it should be,
                // so, we are interested only into duplication or everything is fine
                break;
            // A duplicate fails with the existing item attached, unless the allow-duplicated
            // setting is on; that setting defaults to false.
            case DUPLICATE_FOUND:
                final boolean allowDuplicated = settingsService
                        .getBooleanValue("system.inventory.allow.duplicated", false);
                if (allowDuplicated) {
                    // If the duplicated is allowed, no exception should be thrown
                    break;
                }
                // for a new DI a duplicate means a problem
                throw new DuplicateOffice365AccountException(result.getExistingDi());
            // Any result value not handled above fails the refresh.
            default:
                // extendable switch
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Errors from logging, filtering or removing are logged and swallowed, so removal problems do
     * not fail a refresh whose discovery has already finished.
     */
    private void removeInaccessibleItems(
            Office365DiscoveryItem di,
            Map<HasTypeId, Set<Long>> plannedForRemoval) {
        try {
            // only for debug
            if (!plannedForRemoval.isEmpty()) {
                // The map is logged before and after the filter operation runs on it, but only
                // when it is not empty.
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.removal.dump1",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            // Runs on the same map object that the remover receives next.
            filterRemoveListOperation.run(plannedForRemoval);

            // only for debug
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(
                        Options.prefixedBy(di),
                        "office365.services.discovery.removal.dump2",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            removeNotFoundItemsOperation.run(di, plannedForRemoval);
        } catch (final Throwable t) {
            // swallow exception
            alerter.error(t);
        }
    }

    /**
     * Get Mailbox type info map.
     *
     * @param users List of retrieved physical mailboxes
     * @param exchangeGraphService exchange graph service is authenticated by credentials
     */
    private Map<String, String> getMailboxTypeMap(List<User> users,
            final ExchangeGraphService exchangeGraphService)
            throws ExchangeGraphServiceException, IOException {
        // With no users the Graph call is skipped and an empty map is returned; otherwise all user
        // ids are sent in one call.
        if (users.isEmpty()) {
            return Collections.emptyMap();
        }

        // all mailbox ids
        final List<String> userIds = users.stream().map(user -> user.id).collect(Collectors.toList());
        // Get Mailbox type info map
        return exchangeGraphService.getMailboxTypeMap(userIds);
    }
    
    /**
     * Gets User ids which should ignore in the license count
     * 
     * @param users User objects to check
     */
    private List<String> getIgnoreLicenseCountingUsers(List<User> users) {
        // With no users an empty list is returned and nothing is logged. Otherwise every user's
        // licenses are logged, and users with a null id are logged but never added.
        if (users.isEmpty()) {
            return Collections.emptyList();
        }
        LoggerInfo loggerInfo = new LoggerInfo(
            alerter.getLogger(),
            alerterDump.getLogger(),
            alerter.getExceptionLogger(),
            GlobalSettingsService.isDebugMode());
        final List<String> ignoreLicenceCountingUsers = new ArrayList<>();
        for (User user : users) {
            // check user which should ignore in license count
            if (user.id != null 
                    && ExchangeUtils.shouldIgnoreLicenseCounting(user)) {
                ignoreLicenceCountingUsers.add(user.id);
            }
            logUserLicenseInfo(user);
        }
        return ignoreLicenceCountingUsers;
    }
    
    private void logUserLicenseInfo(User user) {
        // A null assignedLicenses gives an empty list; each sku id becomes a string through
        // String.valueOf, so a null sku id becomes the text null.
        final List<String> skuIds = user.assignedLicenses == null 
                ? Collections.emptyList() : user.assignedLicenses.stream()
                        .map(l -> String.valueOf(l.skuId)).collect(Collectors.toList());
        alerterDump.l7info(
                "office365.user.license.info",
                user.id,
                user.displayName,
                user.userPrincipalName,
                skuIds);
    }
}
