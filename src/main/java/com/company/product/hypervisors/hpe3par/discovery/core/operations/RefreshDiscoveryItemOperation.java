/*
 * Refreshes one HPE 3PAR storage discovery item. Under an exclusive lock it checks the API user's
 * role and that no other item uses the same host. It then reads the array's system info, hosts,
 * volumes and, in debug mode, virtual LUNs, and reconciles the stored host and volume records with
 * what the API returned. run takes the lock and delegates to doRefresh, which reports progress,
 * emits start, finish or failure events, and sets the item's status and state. Failures inside
 * doRefresh go to handleFailure, which picks a specific alarm by the root cause's type and either
 * raises it as an alarm or attaches it to the item as an alert, depending on the request's
 * preferred error target.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParCannotConnectAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInsufficientPermissionAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParInvalidLoginAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.event.Hpe3ParStorageVersionNotSupportedAlarm;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.DuplicateHpe3ParException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParDiscoveryServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInsufficientPermissionException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParInvalidLoginException;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParNotSupportVersionException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParApiService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParDiscoveryItemService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParHostService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParVolumeService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.services.mapping.Hpe3ParVolumeVmwareDatastoreMappingService;
import com.company.product.hypervisors.hpe3par.util.Hpe3ParApiLogUtils;
import com.company.product.hypervisors.hpe3par.util.Hpe3ParUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.facade.DtoHelperService;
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
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.hp.hpsd.wsapi.accessor.APIAccessor;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.UserInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component registered under a 3PAR-specific bean name. Its only public entry point is run;
 * every other method is a private step called from it in a fixed order.
 */
@Component("Hpe3ParRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHpe3ParDiscoveryOperation
{
    /**
     * Discovery alerter used for log lines, events, progress updates and alarms throughout the
     * refresh.
     */
    @Autowired
    @Qualifier("AlerterDiscovery") private Alerter alerter;
    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired private Hpe3ParDiscoveryItemService hpe3ParDiscoveryItemService;
    /**
     * Used only when a failed refresh belongs to an item still pending creation, to remove the
     * contents discovered for it.
     */
    @Autowired private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired private Hpe3ParHostService hpe3ParHostService;
    @Autowired private Hpe3ParVolumeService hpe3ParVolumeService;
    /**
     * Scans volume-to-datastore mappings after the volumes are reconciled, and removes the
     * mappings of volumes that disappeared from the array.
     */
    @Autowired private Hpe3ParVolumeVmwareDatastoreMappingService hpe3ParVolumeVmwareDatastoreMappingService;
    /**
     * Supplies the API accessor for an item and the calls for system info, hosts, volumes and
     * virtual LUNs.
     */
    @Autowired private Hpe3ParApiService hpe3ParApiService;

    /**
     * Roles accepted by isSupportedUserRole. A user passes if any one of their privileges carries
     * a role in this set, which holds only "super".
     */
    private static final Set<String> SUPPORTED_USER_ROLE = new HashSet<>(
        Arrays.asList("super")
    );

    /**
     * Refreshes a discovery item.
     *
     * @param request
     *            the request
     * @throws Hpe3ParDiscoveryServiceException
     */
    public void run(RefreshDiscoveryItemRequest request) throws Hpe3ParDiscoveryServiceException
    {
        // Stays null until lockExclusively returns, so the catch block can tell a failure to
        // obtain the lock from a later failure.
        LockResult lock = null;
        Hpe3ParDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read before locking and reattaching, so the failure title below reflects
        // the change status the caller passed in. A pending create gives the add title; otherwise
        // pending changes give the edit title; otherwise the refresh title is used.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("hpe3par.services.discovery.item.lock.discovery", di.getDeviceTypeName())),
                LockingConstants.LOCK_REASON.REFRESH);

            // The instance returned by reattach replaces di, so doRefresh and the failure handling
            // below both work on the returned object rather than the one from the request.
            di = gr.reattach(di);

            // doRefresh handles its own failures inside its main try. What reaches the catch here
            // is therefore mostly a locking or reattach failure, or one raised in doRefresh before
            // its try.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock conflict is dropped silently when the request asks to skip on lock failure:
            // no alarm, no state change and no exception, though the finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            // handle failure
            try {
                Object typeName = di.getDeviceTypeName();
                // Generic error event built from the item and a description of the throwable. It
                // serves both as the alarm and as the source of the alert text.
                AbstractEvent alarm = new EventError63(di, typeName, Utils.getDescription(t));

                // Either route reports the same event: it is raised as a discovery alarm, or
                // attached to the item as an alert whose title depends on the change status
                // captured at the start.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    String title = Lang.get(isNew ? "hpe3par.event.di.cannot.add.title" :
                        hasChanges ? "hpe3par.event.di.cannot.edit.title" : "hpe3par.event.di.cannot.refresh.title", di.getDeviceTypeName());
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                // A failure while reporting is only logged, so the state update and the rethrow
                // below still happen.
                alerter.error(e);
            }

            // The item is marked inaccessible only when this call holds the lock; if locking
            // itself failed, the item is left untouched.
            if (lock != null) {
                try {
                    hpe3ParDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE);
                } catch (Hpe3ParDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }

            // Every failure that is not skipped reaches the caller wrapped in
            // Hpe3ParDiscoveryServiceException, after it has been reported.
            throw new Hpe3ParDiscoveryServiceException(t);
        } finally {
            // Runs on success, on failure and on the skip-return alike, with lock still null when
            // it was never obtained.
            lockService.unlock(lock);
        }
    }

    /**
     * Refreshes discovery item.
     *
     * @param di
     *            the discovery item
     * @param preferredErrorTarget
     *            the {@link AbstractRequest.ERROR_TARGET}
     */
    private void doRefresh(Hpe3ParDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget)
    {
        // Start time for the durations in the updated or failed events. secondsBetween yields
        // whole seconds, so a start at 10:00:00.5 and a finish at 10:01:05.2 reports 64.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        // Tells the updated or failed event whether this refresh was the item's initial addition.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Object itemType = di.getDeviceTypeName();
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        // The same event info, naming the item by its host, is reused for the started, updated and
        // failed events.
        discoveryItemEventInfo.setItemType(itemType).setName(di.getHost()).setTitle(itemType);

        alerter.l7info(CustomOptions.prefixedBy(di), "hpe3par.services.discovery.starting", di.getHost(), di.getUsername());

        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
        // Progress listener tied to the started event. The calls before the try are outside its
        // error handling, so a failure there propagates to run.
        ProgressListener pl = getProgressListener(event, di);

        try {
            // The item is marked as updating before any API call. At the end its state is set to
            // OK on success or INACCESSIBLE on failure.
            hpe3ParDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);
            // The role check comes first, so a user without a supported role fails before the
            // uniqueness check or any discovery. The thrown exception is later mapped to the
            // insufficient-permission alarm.
            if (!isSupportedUserRole(di.getUsername(), accessor)) {
                throw new Hpe3ParInsufficientPermissionException();
            }

            // Throws DuplicateHpe3ParException when another item has the same host; handleFailure
            // reports it with the duplicate event naming the existing item.
            checkUniqueness(di);
            pl.report(10);

            // The storage scan gets a sub-listener spanning 10 to 90 of the overall progress,
            // matching the 10 reported before it and the 90 reported after it.
            discoverStorageContents(di, pl.withSpan(10, 90));

            pl.report(90);
            // The started event's progress is set to 100 before the state change and the updated
            // event.
            alerter.updateProgressAndDescription(event, 100, null);

            hpe3ParDiscoveryItemService.setState(di, Stateful.STATE.OK);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(
                discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));

        } catch (Throwable t) {
            // Failure path: log, reset progress to 0, emit the failed event with its duration,
            // then report the failure and mark the item inaccessible. The throwable is not
            // rethrown, so run returns normally.
            alerter.error(t);
            pl.report(0);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(
                discoveryItemEventInfo, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));

            // Each follow-up step has its own catch, so a failure while reporting the alarm does
            // not stop the item from being set inaccessible.
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            try {
                hpe3ParDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Handles various failure cases.
     *
     * @param di
     *            the discovery item.
     * @param preferredErrorTarget
     *            the {@link AbstractRequest.ERROR_TARGET}
     * @param originalException
     *            the {@link Throwable}
     */
    private void handleFailure(Hpe3ParDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException)
    {
        // Flags set from the root cause's type. At most one is true; all false means either a
        // connection failure or the generic error.
        boolean isDuplicate = false;
        boolean isInvalidLogin = false;
        boolean isInsufficientPermission = false;
        boolean isStorageVersionNotSupported = false;
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        Hpe3ParDiscoveryItem existingDi = null;

        // The helpers wrap everything in Hpe3ParDiscoveryServiceException, so the type tests run
        // on the root cause rather than on originalException.
        Throwable rootCause = Utils.getRootCause(originalException);
        if (rootCause instanceof DuplicateHpe3ParException) {
            isDuplicate = true;
            existingDi = ((DuplicateHpe3ParException) rootCause).getExistingDi();
        } else if (rootCause instanceof Hpe3ParInvalidLoginException) {
            isInvalidLogin = true;
        } else if (rootCause instanceof Hpe3ParInsufficientPermissionException) {
            isInsufficientPermission = true;
        } else if (rootCause instanceof Hpe3ParNotSupportVersionException) {
            isStorageVersionNotSupported = true;
        }

        // The alarm is chosen by precedence: duplicate, invalid login, insufficient permission,
        // unsupported version, connection failure, and otherwise EventError63 with the root
        // cause's description. For example, a failed role check becomes the
        // insufficient-permission alarm, and an unreachable host becomes the cannot-connect alarm
        // if Utils.isConnectionException accepts its root cause.
        AbstractEvent alarm;
        if (isDuplicate) {
            alarm = new EventError64(di, getDiTypeName(di.getDeviceTypeName()), existingDi);
        } else if (isInvalidLogin) {
            alarm = new Hpe3ParInvalidLoginAlarm(di);
        } else if (isInsufficientPermission) {
            alarm = new Hpe3ParInsufficientPermissionAlarm(di);
        } else if (isStorageVersionNotSupported) {
            alarm = new Hpe3ParStorageVersionNotSupportedAlarm(di);
        } else if(Utils.isConnectionException(rootCause)) {
            alarm = new Hpe3ParCannotConnectAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(di.getDeviceTypeName()), Utils.getDescription(rootCause));
        }

        try {
            // Same reporting choice as in run: an alarm, or an alert on the item titled by whether
            // it was being added, edited or refreshed.
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = Lang.get(isNew ? "hpe3par.event.di.cannot.add.title" :
                    hasChanges ? "hpe3par.event.di.cannot.edit.title" : "hpe3par.event.di.cannot.refresh.title", di.getDeviceTypeName());
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }

            // A failed first-time addition has its discovered contents removed. The removal shares
            // the try with reporting, so an exception while reporting also skips it, and either
            // failure is only logged.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Returns I18N key for the discovery item's name.
     *
     * @param deviceType
     *            the device type
     * @return the I18N key
     */
    private static I18nKey getDiTypeName(final Object deviceType)
    {
        // Builds the key from the fixed prefix and the device type name. It is the item-type
        // argument of the duplicate and generic error events.
        return Lang.toKey("name.hpe3par.di", deviceType);
    }

    /**
     * Checks whether a {@link Hpe3ParDiscoveryItem} is unique.
     *
     * @param di
     *            the discovery item.
     * @throws DuplicateHpe3ParException
     *             the duplicate exception.
     */
    private void checkUniqueness(Hpe3ParDiscoveryItem di) throws DuplicateHpe3ParException
    {
        // All stored items with the same host value, including this item itself when it is already
        // stored.
        List<Hpe3ParDiscoveryItem> duplicatedCandidates = hpe3ParDiscoveryItemService.getByHost(di.getHost());
        for (Hpe3ParDiscoveryItem duplicatedCandidate : duplicatedCandidates) {
            // The item's own record is skipped by id, and any other match throws at once with the
            // first conflicting item. With stored items 5 and 8 on one host, refreshing 5 throws
            // with 8; an empty list passes.
            if (duplicatedCandidate.getId().equals(di.getId())) {
                continue;
            }
            throw new DuplicateHpe3ParException(duplicatedCandidate);
        }
    }


    /**
     * Discovers storage contents.
     *
     * @param di
     *            the {@link Hpe3ParDiscoveryItem}
     * @param pl
     *            the {@link ProgressListener}
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private void discoverStorageContents(Hpe3ParDiscoveryItem di, ProgressListener pl) throws Hpe3ParDiscoveryServiceException
    {
        try {
            // The accessor is obtained again for this item. Its log dump and the item itself are
            // written via l7info before discovery starts.
            APIAccessor accessor = hpe3ParApiService.getApiAccessor(di);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.accessor.dump", di.getDeviceTypeName(), di.getName(), Hpe3ParApiLogUtils.getLogDump(accessor));
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.storage.start", di.getDeviceTypeName(), di.getName(), di.toString());

            // Model and system version are kept in locals and written to the item only at the end,
            // together with the counts.
            SystemInfo.Properties storageSystemInfo = hpe3ParApiService.getSystemInfo(accessor);
            String model = storageSystemInfo.model;
            String systemVersion = storageSystemInfo.systemVersion;

            // The version check right after this log runs before any host or volume record
            // changes, so an unsupported version leaves the stored data as it was.
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.storage.dump", di.getDeviceTypeName(), di.getName(), Hpe3ParApiLogUtils.getLogDump(storageSystemInfo));

            // validate version
            validateStorageInfo(systemVersion);

            // discover host list
            discoverHosts(di, accessor);
            // Progress values reported inside the 10-to-90 sub-span: 30 after hosts, 80 after
            // volumes and 90 after the mapping scan.
            pl.report(30);

            // discover volume list
            discoverVolumes(di, accessor);
            pl.report(80);

            // scanning vmware mapping
            scanStorageMapping(di);
            // The mapping scan runs after the volume reconciliation, so it works on the updated
            // volume list.
            pl.report(90);

            // logging virtual LUN list in debug mode
            if (GlobalSettingsService.isDebugMode()) {
                // Virtual LUNs are only fetched and logged, and only in debug mode. Nothing is
                // stored from them, though an API failure here still fails the refresh.
                scanVirtualLuns(di, accessor);
            }

            // The first value of the pair becomes the volume count and the second the snapshot
            // count, set on the item together with model and version.
            Pair<Integer, Integer> volumeCountPair = hpe3ParVolumeService.getVolumeCount(di);

            // save final volume and snapshot counts, model and version
            di.setVolumeCount(volumeCountPair.getOne()).setSnapshotCount(volumeCountPair.getTwo()).setModel(model)
                .setSystemVersion(systemVersion);
            gr.save(di);

        } catch (Throwable t) {
            // Any failure, including the unsupported-version exception, is wrapped here;
            // handleFailure later classifies it by its root cause.
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Validates Storage Information
     *
     * @param systemVersion
     *            the system version
     * @throws Hpe3ParNotSupportVersionException
     *            the {@link Hpe3ParNotSupportVersionException}
     */
    private void validateStorageInfo(String systemVersion) throws Hpe3ParNotSupportVersionException
    {
        if (!Hpe3ParUtils.isSupportedVersion(systemVersion)) {
            throw new Hpe3ParNotSupportVersionException();
        }
    }

    /**
     * Discovers hosts.
     *
     * @param di
     *            the {@link Hpe3ParDiscoveryItem}
     * @param accessor
     *            the {@link APIAccessor}
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private void discoverHosts(Hpe3ParDiscoveryItem di, APIAccessor accessor) throws Hpe3ParDiscoveryServiceException
    {
        try {
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.host.start", di.getDeviceTypeName(), di.getName());

            // API hosts are reconciled against this item's stored hosts, matched by the array's
            // host id rather than by the stored record's id.
            List<Host.Properties> apiHosts = hpe3ParApiService.getHosts(accessor);
            List<Hpe3ParHost> hosts = hpe3ParHostService.getByDiscoveryItem(di);

            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.host.dump", di.getDeviceTypeName(), di.getName(), Hpe3ParApiLogUtils.getLogDump(apiHosts));

            // hostMap indexes stored hosts by array host id, and updatedList collects the ids of
            // stored records matched by an API host. Every touched host gets the same timestamp.
            Map<Integer, Hpe3ParHost> hostMap = new HashMap<>();
            List<Long> updatedList = new ArrayList<>();
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
            for (Hpe3ParHost host : hosts) {
                hostMap.put(host.getHostId(), host);
            }

            for (Host.Properties apiHost : apiHosts) {
                // API hosts without an id are skipped, so they neither create a stored record nor
                // keep one.
                if (apiHost.id == null) {
                    continue;
                }

                Hpe3ParHost host = hostMap.get(apiHost.id);
                // An unmatched API host becomes a new record stamped as added now; a matched one
                // keeps its record and is noted as updated.
                if (host == null) {
                    host = new Hpe3ParHost().setAdded(currentDatetime);
                } else {
                    updatedList.add(host.getId());
                }

                host.setDiscoveryItem(di).setName(apiHost.name).setHostId(apiHost.id).setUpdated(currentDatetime);

                // Only records without a valid id are appended, so matched stored hosts already in
                // the list are not added twice.
                if (!ValidationUtils.isValidId(host.getId())) {
                    hosts.add(host);
                }
            }

            // delete removed item
            List<Long> removeIds = new ArrayList<>();
            // Example: stored hosts with array ids 1 and 2 and record ids 10 and 11, and an API
            // returning ids 2 and 3. Record 11 is updated, a new record for 3 is appended, and 10
            // is collected here for removal.
            for (Hpe3ParHost host : hosts) {
                if (ValidationUtils.isValidId(host.getId()) && !updatedList.contains(host.getId())) {
                    removeIds.add(host.getId());
                }
            }
            gr.remove(Hpe3ParHost.class, removeIds);
            // Drops the removed records from the list before it is saved. Records with a null id
            // stay in the list.
            hosts.removeIf(host -> (host.getId() != null && !updatedList.contains(host.getId())));
            gr.save(hosts);

            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.host.end", di.getDeviceTypeName(), di.getName(), hosts.toString());
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Discovers volumes.
     *
     * @param di
     *            the {@link Hpe3ParDiscoveryItem}
     * @param accessor
     *            the {@link APIAccessor}
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private void discoverVolumes(Hpe3ParDiscoveryItem di, APIAccessor accessor) throws Hpe3ParDiscoveryServiceException
    {
        try {
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.volume.start", di.getDeviceTypeName(), di.getName());

            // Same reconciliation scheme as discoverHosts, keyed by the array's volume id, except
            // that API volumes are not filtered on a null id.
            List<Volume.Properties> apiVolumes = hpe3ParApiService.getVolumes(accessor);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.volume.dump", di.getDeviceTypeName(), di.getName(), Hpe3ParApiLogUtils.getVolumesLogDump(apiVolumes));

            List<Hpe3ParVolume> volumes = hpe3ParVolumeService.getByDiscoveryItem(di);
            Map<Integer, Hpe3ParVolume> volumeMap = new HashMap<>();
            List<Long> updatedList = new ArrayList<>();
            for (Hpe3ParVolume volume : volumes) {
                volumeMap.put(volume.getVolumeId(), volume);
            }

            for (Volume.Properties apiVolume : apiVolumes) {
                Hpe3ParVolume volume = volumeMap.get(apiVolume.id);
                if (volume == null) {
                    volume = new Hpe3ParVolume();
                } else {
                    updatedList.add(volume.getId());
                }

                // Size is converted from MiB to bytes with long multipliers, so 2048 MiB becomes
                // 2147483648, beyond the int range. The provisioning, copy and state values are
                // turned into strings by the API's enum classes and converted to the local enums.
                volume.setDiscoveryItem(di).setName(apiVolume.name).setVolumeId(apiVolume.id).setParentId(apiVolume.parentId).setUuid(apiVolume.uuid)
                    .setWwn(apiVolume.wwn).setSize(apiVolume.sizeMiB * 1024L * 1024L).setReadOnly(apiVolume.readOnly)
                    .setProvisioningType(DtoHelperService.convertTo(Hpe3ParVolume.PROVISIONING_TYPE.class, Volume.ProvType.toString(apiVolume.provisioningType)))
                    .setCopyType(DtoHelperService.convertTo(Hpe3ParVolume.COPY_TYPE.class, Volume.CopyType.toString(apiVolume.copyType)))
                    .setState(DtoHelperService.convertTo(Hpe3ParVolume.STATE.class, Volume.State.toString(apiVolume.state)));

                if (!ValidationUtils.isValidId(volume.getId())) {
                    volumes.add(volume);
                }
            }

            // delete removed item
            List<Long> removeIds = new ArrayList<>();
            for (Hpe3ParVolume volume : volumes) {
                if (ValidationUtils.isValidId(volume.getId()) && !updatedList.contains(volume.getId())) {
                    removeIds.add(volume.getId());
                }
            }
            // Mappings of vanished volumes are removed before the volumes, so none is left
            // referring to a deleted volume. With nothing to remove, both calls are skipped.
            if (!removeIds.isEmpty()) {
                hpe3ParVolumeVmwareDatastoreMappingService.removeByVolumeIds(removeIds);
                gr.remove(Hpe3ParVolume.class, removeIds);
            }
            // As for hosts, records with a null id stay in the list and removed records are
            // dropped before saving.
            volumes.removeIf(host -> (host.getId() != null && !updatedList.contains(host.getId())));
            gr.save(volumes);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.volume.end", di.getDeviceTypeName(), di.getName(), volumes.toString());
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Fetches and logs virtual LUNs.
     *
     * @param di
     *            the {@link Hpe3ParDiscoveryItem}
     * @param accessor
     *            the {@link APIAccessor}
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private void scanVirtualLuns(Hpe3ParDiscoveryItem di, APIAccessor accessor) throws Hpe3ParDiscoveryServiceException
    {
        try {
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.virtual.lun.start", di.getDeviceTypeName(), di.getName());
            // Fetched only to be logged; the result is discarded after the dump.
            List<VLUN.Properties> apiVvs = hpe3ParApiService.getVirtualLuns(accessor);
            alerter.l7info(Options.prefixedBy(di), "hpe3par.services.virtual.lun.dump", di.getDeviceTypeName(), di.getName(), Hpe3ParApiLogUtils.getVirtualLunLogDump(apiVvs));
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }

    /**
     * Scans the mapping between volumes and VMware datastores.
     *
     * @param discoveryItem
     *            the HPE 3PAR discovery item
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private void scanStorageMapping(Hpe3ParDiscoveryItem discoveryItem)
        throws Hpe3ParDiscoveryServiceException
    {
        // Not wrapped in a try here; the caller's catch wraps any failure.
        hpe3ParVolumeVmwareDatastoreMappingService.scanVolumeAndVmwareDatastoreMapping(discoveryItem);
    }

    /**
     * Validates if storage management user has supported role.
     *
     * @param username
     *            the username
     * @param apiAccessor
     *            the {@link APIAccessor}
     * @return whether the user has a supported role
     * @throws Hpe3ParDiscoveryServiceException
     *             the {@link Hpe3ParDiscoveryServiceException}
     */
    private boolean isSupportedUserRole(final String username, final APIAccessor apiAccessor) throws Hpe3ParDiscoveryServiceException
    {
        try {
            // True only when user info exists, its privileges are non-empty and at least one
            // privilege's role is in SUPPORTED_USER_ROLE. Roles browse and super pass; a single
            // edit role fails. Any API error is wrapped and thrown, so it fails the refresh rather
            // than returning false.
            UserInfo userInfo = apiAccessor.getUserInfo(username);
            return userInfo != null && CollectionUtils.isNotNullAndNotEmpty(userInfo.getPrivileges()) && userInfo.getPrivileges().stream().anyMatch(
                privilege -> SUPPORTED_USER_ROLE.contains(privilege.getRole()));
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryServiceException(t);
        }
    }
}
