/*
 * Refreshes one item in a fixed order. run takes an exclusive REFRESH lock and calls doRefresh.
 * doRefresh marks the item UPDATING, rejects a second item with the same access key and endpoint,
 * discovers regions and buckets, and then, in one write, saves the item and the new or changed
 * data. A new item has everything it found inserted. An existing one is compared with its stored
 * regions and buckets: vanished buckets are marked NOT_FOUND, ICT is run and removable data
 * deleted. The item ends OK, or INACCESSIBLE after handleFailure has raised an alarm or attached
 * an alert.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.event.S3CompatibleEmptyAccountAlarm;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleEmptyAccountException;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleExpiredCertificateException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleComparedContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryContext;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleDiscoveryUtils;
import com.company.product.services.backup.core.event.EventError343;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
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

/**
 * Refreshes one S3-compatible discovery item under an exclusive lock: its endpoint, certificate,
 * regions and buckets are read again, the differences saved, and buckets that are gone (and used by
 * no repository) removed.
 */
@Component("S3CompatibleRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractS3CompatibleDiscoveryOperation {

    /**
     * Passed to discovery, and used to attach alerts to the item when errors do not go to alarms.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private S3CompatibleDiscoveryItemService discoveryItemService;
    @Autowired
    private IctService ictService;
    /**
     * Prunes the removal map of what must be kept. See deleteData.
     */
    @Autowired
    @Qualifier("S3CompatibleFilterRemoveListOperation")
    private FilterRemoveListOperation filterRemoveListOperation;
    /**
     * Clears the contents of a new item whose first refresh failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * A lock failure is swallowed only when the request asks to skip on it; every other failure is
     * reported (alarm or alert on the item) and rethrown wrapped.
     */
    public void run(RefreshDiscoveryItemRequest request) throws S3CompatibleDiscoveryServiceException {
        // Stays null until lockExclusively returns. That lets the catch tell a lock failure from a
        // later one, and the finally block passes null to unlock when locking failed.
        LockResult lock = null;
        S3CompatibleDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            // doRefresh catches and reports its own failures and then returns normally. The catch
            // below sees mainly lock failures.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // For example, an orphan refresh sets skipOnLockFail. If another refresh holds the
            // lock, locking throws LockServiceException with lock still null, and run returns
            // silently.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // Reported as the generic update-failed event, carrying the description of whatever
            // was thrown.
            report(di, request.getPreferredErrorTarget(), new EventError63(di, getDiTypeName(), Utils.getDescription(t)));
            throw new S3CompatibleDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doRefresh(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Used both for the duration in the finish events and as the discovery time passed to
        // discover.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // Read from the caller's instance before reattaching, and fixed for the whole refresh. It
        // decides whether to insert everything or to compare, and whether a failure clears
        // contents.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo()
                .setItemType(getDiTypeName())
                .setName(di.getName())
                .setTitle(Lang.toKey("name.s3_compatible"));
        // The started event is kept so its progress can be set to 100 on success or 0 on failure.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        try {
            // From here di is the reattached stored copy, and every later step uses it.
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.starting", di.getName(), di.getAccessKey(), di.getId());
            discoveryItemService.setStatus(di, S3CompatibleStateInfo.STATUS.UPDATING);

            // Fails before the endpoint is contacted if any other item has the same access key and
            // endpoint. The item's own row is skipped by id. Items 4 and 9 sharing both make each
            // refresh fail, naming the other.
            for (S3CompatibleDiscoveryItem candidate : discoveryItemService.getByAccessKeyAndEndpoint(di.getAccessKey(), di.getEndpoint())) {
                if (!candidate.getId().equals(di.getId())) {
                    throw new DuplicateAccountException(candidate);
                }
            }

            // Discovery runs outside the write, so the network calls hold no database transaction
            // open.
            S3CompatibleDiscoveryContext newContext = S3CompatibleDiscoveryUtils.discover(di, discoveryItemService.getRegions(di),
                    hypervisorDiscoveryService, startTime, alerter);
            // Effectively final copy of di for the lambda, because di is reassigned further on.
            S3CompatibleDiscoveryItem finalDi = di;
            gr.write(() -> {
                // the discovery may have accepted a new certificate
                gr.save(finalDi);
                // A new item has nothing stored yet to compare with, so everything found is
                // inserted. There is no deletion and no ICT run.
                if (isNew) {
                    saveData(newContext);
                } else {
                    // The stored regions and buckets are compared with what was found, giving
                    // separate contexts for updated, new and vanished objects.
                    S3CompatibleComparedContext compared = S3CompatibleDiscoveryUtils.compare(newContext, createInitialContext(finalDi));
                    saveData(compared.getUpdateContext());
                    saveData(compared.getInsertContext());
                    // Vanished buckets are marked NOT_FOUND and saved before ICT runs, so the
                    // checks see them as missing even if some are later kept because a repository
                    // uses them.
                    for (S3CompatibleBucket bucket : compared.getDeleteContext().getBuckets()) {
                        bucket.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    }
                    gr.save(compared.getDeleteContext().getBuckets());
                    // An ICT failure is only logged and does not undo the changes saved above.
                    try {
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
                                IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.S3_COMPATIBLE));
                    } catch (Throwable t2) {
                        alerter.error(t2);
                    }
                    // deleteData catches its own errors, so the write still commits when a removal
                    // fails.
                    deleteData(finalDi, compared.getDeleteContext());
                }
            });
            alerter.updateProgressAndDescription(event, 100, null);
            // setState returns the item passed to the updated event.
            di = discoveryItemService.setState(di, Stateful.STATE.OK, false);
            // Duration in whole seconds: a refresh ending 65.4 seconds after startTime reports 65.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
        } catch (Throwable t) {
            // The failure path logs, sends the failed event, resets progress, handles the failure
            // and sets INACCESSIBLE. Each risky step has its own try, so one failing does not skip
            // the next.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                alerter.updateProgressAndDescription(event, 0, null);
                // di is the reattached copy, unless the failure happened before reattach returned.
                handleFailure(di, preferredErrorTarget, t, isNew);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                discoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Regions before the buckets that belong to them.
     */
    private void saveData(S3CompatibleDiscoveryContext context) {
        gr.save(context.getRegions());
        gr.save(context.getBuckets());
    }

    /**
     * Rebuilds the stored state: the item's regions by name, case-insensitive ascending, then the
     * buckets of each region in the same order, all put into one list.
     */
    private S3CompatibleDiscoveryContext createInitialContext(S3CompatibleDiscoveryItem di) {
        List<S3CompatibleRegion> regions = new ArrayList<>(
                gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di));
        List<S3CompatibleBucket> buckets = new ArrayList<>();
        for (S3CompatibleRegion region : regions) {
            buckets.addAll(gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, "region", region));
        }
        return new S3CompatibleDiscoveryContext().setRegions(regions).setBuckets(buckets);
    }

    /**
     * Removes what vanished, except what a repository still uses; failures are only logged.
     */
    private void deleteData(S3CompatibleDiscoveryItem di, S3CompatibleDiscoveryContext deleteContext) {
        try {
            // Maps each inventory type to the ids planned for removal.
            // filterRemoveListOperation.run edits this map in place, and whatever is left
            // afterwards is removed.
            Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();
            filterRemoveListOperation.run(plannedForRemoval);
            // The list is logged only when something is left to remove.
            if (!plannedForRemoval.isEmpty()) {
                alerter.l7info(Options.prefixedBy(di), "s3compatible.services.discovery.removal.dump",
                        new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
            }
            for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
                // Empty or null id sets are skipped. Each remaining type's ids are removed through
                // the entity class that InventoryTypeService gives for that type.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    gr.remove(InventoryTypeService.getTypeInfo(entry.getKey()).getClazz(), entry.getValue());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void handleFailure(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable t, boolean isNew) {
        // The root cause is matched, so wrapping layers do not hide which of the known failures
        // happened.
        Throwable rootCause = Utils.getRootCause(t);
        AbstractEvent alarm;
        // Duplicate key and endpoint gives EventError64 naming the existing item, an empty account
        // gives its own alarm, and a changed certificate gives EventError343. Anything else gives
        // EventError63 with the root cause's description.
        if (rootCause instanceof DuplicateAccountException duplicate) {
            alarm = new EventError64(di, getDiTypeName(), duplicate.existingDi);
        } else if (rootCause instanceof S3CompatibleEmptyAccountException) {
            alarm = new S3CompatibleEmptyAccountAlarm(di);
        } else if (rootCause instanceof S3CompatibleExpiredCertificateException) {
            alarm = new EventError343(di);
        } else {
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        report(di, preferredErrorTarget, alarm);
        // After a failed first refresh only the contents are removed, so the new item is left
        // without partial data. The item itself stays.
        if (isNew) {
            try {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Sends the event either as an alarm or as an alert attached to the item, using the alarm's
     * description. A failure while reporting is only logged.
     */
    private void report(S3CompatibleDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, AbstractEvent alarm) {
        try {
            if (preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, Lang.get("s3compatible.event.di.update.failed.title", di.getName()),
                        alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * The item type name used in events and alarms.
     */
    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.s3_compatible.di");
    }

    /**
     * Another item already uses the same access key on the same endpoint.
     */
    private static final class DuplicateAccountException extends Exception {
        private final transient S3CompatibleDiscoveryItem existingDi;

        private DuplicateAccountException(S3CompatibleDiscoveryItem existingDi) {
            super(existingDi.getName());
            this.existingDi = existingDi;
        }
    }
}
