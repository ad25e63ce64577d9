/*
 * Refreshes a single Wasabi discovery item. run takes an exclusive lock and calls doRefresh, and
 * releases the lock on every path. doRefresh marks the item as updating and rejects it if another
 * item shares its access key. It then discovers regions and buckets and, inside one write block,
 * either saves everything for a new item or compares against the stored data. For an existing item
 * it saves updates and inserts, flags missing buckets NOT_FOUND, runs ICT on all jobs and removes
 * what the filter leaves in the plan. On failure, handleFailure picks an alarm from the root cause
 * and either raises it or attaches it as an alert, and the item is set INACCESSIBLE.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiCredentialsIncorrectAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiInsufficientPermissionsAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiInternetConnectionAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiBucketServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDuplicateAccountException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiRegionServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.hypervisors.wasabi.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiComparedContext;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiDiscoveryContext;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("WasabiRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private WasabiDiscoveryItemService wasabiDiscoveryItemService;
    @Autowired
    private WasabiRegionService wasabiRegionService;
    @Autowired
    private WasabiBucketService wasabiBucketService;
    @Autowired
    private IctService ictService;

    @Autowired
    @Qualifier("WasabiFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public void run(RefreshDiscoveryItemRequest request) throws WasabiDiscoveryServiceException {
        LockResult lock = null;
        WasabiDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read before the refresh so the alert title reflects the item's pending
        // change as it was when the request came in.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {
            lock = lockExclusively(di, LockOwner.create(
                    Lang.get("wasabi.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            // doRefresh catches failures inside its own try block, so this catch mainly sees
            // locking errors and errors from the steps doRefresh runs before that block.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // The error is dropped silently only when no lock was taken, the failure is a
            // LockServiceException and the request asks to skip on lock failure. For example, a
            // null lock with a LockServiceException and skip set makes all three tests false, and
            // run returns normally.
            if (null != lock || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                try {
                    AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                    if (request.getPreferredErrorTarget().isAlarm()) {
                        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                    } else {
                        // The title is chosen in order: a pending create gives the add title,
                        // other pending changes give the edit title, and anything else gives the
                        // refresh title.
                        String title = Lang.get(
                                isNew ? "wasabi.event.di.cannot.add.title" :
                                        hasChanges ? "wasabi.event.di.cannot.edit.title" : "wasabi.event.di.cannot.refresh.title");
                        hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
                // The state changes only when the lock was held, so failing to lock leaves the
                // item's state alone.
                if (null != lock) {
                    try {
                        wasabiDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
                throw new WasabiDiscoveryServiceException(t);
            }
        } finally {
            // This runs on every path, so when locking failed a null lock is passed.
            lockService.unlock(lock);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.wasabi.di");
    }

    @SuppressWarnings("squid:S3776")
    private void doRefresh(WasabiDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // This is read before the loop so the write block and both outcome events see the same
        // value.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        String accessKey = di.getAccessKey();
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();

        discoveryItemEventInfo
                .setItemType(getDiTypeName())
                .setName(di.getName())
                .setTitle(Lang.toKey("name.wasabi"));
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

        try {
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di),
                           "wasabi.services.discovery.starting", di.getName(), accessKey, di.getId());
            wasabiDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // Any other item that uses the same access key aborts the refresh. handleFailure maps
            // the resulting WasabiDuplicateAccountException to EventError64.
            List<WasabiDiscoveryItem> discoveryItemsWithSameAccessKey =
                    wasabiDiscoveryItemService.getByAccessKey(accessKey);
            for (WasabiDiscoveryItem candidate : discoveryItemsWithSameAccessKey) {
                if (!candidate.getId().equals(di.getId())) {
                    throw new WasabiDuplicateAccountException(candidate);
                }
            }

            List<String> discoveryRegions = wasabiDiscoveryItemService.getRegions(di);
            WasabiDiscoveryContext newContext = DiscoveryUtils
                    .discover(di, discoveryRegions, hypervisorDiscoveryService, startTime, alerter);
            // The item variable is reassigned, so the write block needs this effectively-final
            // copy.
            WasabiDiscoveryItem finalDi = di;
            this.gr.write(() -> {
                // A new item has no stored data to compare against, so all discovered regions and
                // buckets are saved and nothing is deleted.
                if (isNew) {
                    saveData(newContext);
                } else {
                    // The stored snapshot is rebuilt from this item's saved regions and each
                    // region's buckets, then diffed against the fresh discovery.
                    WasabiDiscoveryContext initialContext = createInitialContext(finalDi);
                    WasabiComparedContext comparedModel = DiscoveryUtils.compare(newContext, initialContext);

                    saveData(comparedModel.getUpdateContext());
                    saveData(comparedModel.getInsertContext());

                    // Missing buckets are flagged and saved first. deleteData later removes only
                    // those still in the plan after filtering.
                    markNotFound(comparedModel.getDeleteContext());

                    if (!finalDi.isAccessible()) {
                        finalDi.getStateInfo().setState(Stateful.STATE.OK);
                        this.gr.save(finalDi);
                    }

                    // An ICT failure is logged but not rethrown, so deleteData still runs.
                    try {
                        this.ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
                                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.WASABI));
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }

                    deleteData(finalDi, comparedModel);
                }
            });
            alerter.updateProgressAndDescription(event, 100, null);

            di = wasabiDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            // The duration is in whole seconds; a start and end 42.7 seconds apart give 42.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(discoveryItemEventInfo,
                            Seconds.secondsBetween(startTime, endTime).getSeconds(), di, isNew));
        } catch (Throwable t) {
            // On failure the method emits the failed event, resets progress, reports the error and
            // marks the item inaccessible. Each of the last steps has its own catch, so one
            // failing does not skip the others.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo,
                            Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                alerter.updateProgressAndDescription(event, 0, null);
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                wasabiDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    private void saveData(WasabiDiscoveryContext context) {
        // Regions are saved before buckets.
        this.gr.save(context.getRegions());
        this.gr.save(context.getBuckets());
    }

    private void markNotFound(WasabiDiscoveryContext context) {
        // Only buckets are flagged here; regions in the delete context are left unchanged.
        for (WasabiBucket bucket : context.getBuckets()) {
            bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        }
        this.gr.save(context.getBuckets());
    }

    private void deleteData(WasabiDiscoveryItem di, WasabiComparedContext context) throws IctServiceException {
        try {
            WasabiDiscoveryContext deleteContext = context.getDeleteContext();
            // The plan is logged before and after the filter, so the two dumps show which items
            // were spared.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di),
                               "wasabi.services.discovery.removal.dump1",
                               new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            this.filterRemoveListOperation.run(plannedForRemoval);
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di),
                               "wasabi.services.discovery.removal.dump2",
                               new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }

            // Ids are removed type by type. A type whose set is empty, for example when every
            // bucket was spared, is skipped.
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                Set<Long> list = entry.getValue();
                if (list != null && !list.isEmpty()) {
                    this.gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    /**
     * The stored snapshot holds this item's regions, with buckets gathered region by region into
     * one list.
     */
    private WasabiDiscoveryContext createInitialContext(WasabiDiscoveryItem di)
            throws WasabiRegionServiceException, WasabiBucketServiceException {
        List<WasabiRegion> oldRegions = this.wasabiRegionService.get(di);
        List<WasabiBucket> oldBuckets = new ArrayList<>();
        for (WasabiRegion oldRegion : oldRegions) {
            oldBuckets.addAll(this.wasabiBucketService.getByRegion(oldRegion));
        }
        return new WasabiDiscoveryContext()
                .setRegions(oldRegions)
                .setBuckets(oldBuckets);
    }

    private void handleFailure(WasabiDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        // Both flags are read from the item as passed in, before the attempt to refresh it from
        // storage.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        AbstractEvent alarm;
        Throwable rootCause = Utils.getRootCause(originalException);
        // If this fails, the error is logged and reporting carries on with the item as passed in.
        try {
            di = gr.reattach(di);
        } catch (Throwable t) {
            alerter.error(t);
        }
        // The root cause is matched in order: duplicate account, not authorized, insufficient
        // permissions, connection problem, and a generic error for anything else.
        if (rootCause instanceof WasabiDuplicateAccountException) {
            alarm = new EventError64(di, getDiTypeName(), ((WasabiDuplicateAccountException)rootCause).getExistingDi());
        } else if (WasabiUtils.isNotAuthorizedException(rootCause)) {
            alarm = new WasabiCredentialsIncorrectAlarm(di);
        } else if (WasabiUtils.isInsufficientPermissionsException(rootCause)) {
            alarm = new WasabiInsufficientPermissionsAlarm(di);
        } else if (Utils.isConnectionException(rootCause)) {
            alarm = new WasabiInternetConnectionAlarm(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, Lang.get(
                        isNew ? "wasabi.event.di.cannot.add.title" :
                                hasChanges ? "wasabi.event.di.cannot.edit.title" : "wasabi.event.di.cannot.refresh.title"),
                        alarm.getDescription()));
            }
            // For an item whose create is still pending, its contents are removed once the failure
            // has been reported.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
