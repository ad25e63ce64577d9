/*
 * Refreshes one Oracle RMAN discovery item while holding an exclusive REFRESH lock. run takes the
 * lock, reattaches the item and passes it to doRefresh. doRefresh marks the item UPDATING and
 * calls ensureTransporter to find, reuse or deploy the host's transporter. It then calls discover
 * on the database operation, runs inventory change tracking on the Oracle RMAN jobs and sets the
 * state to OK. Started, updated and failed events surround the work. On a failure, handleFailure
 * raises an alarm or attaches an alert, and the item is set INACCESSIBLE; the lock is released in
 * a finally block.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Adds or refreshes an Oracle RMAN discovery item: makes sure the database host has a
 * transporter that serves it, reads the database through it and stores it, and the jobs of its database group
 * take in a new database (inventory change tracking). A failure leaves the item
 * inaccessible with an alarm (or an alert on the item, for the console's add/edit); a new item
 * whose first refresh failed loses what it held.
 */
@Component("OracleRmanRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private OracleRmanDiscoveryItemService discoveryItemService;

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    @Autowired
    private RefreshOracleRmanDatabaseOperation refreshOracleRmanDatabaseOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private IctService ictService;

    @Autowired
    private ManagePhysicalTransporterOperation managePhysicalTransporterOperation;

    /**
     * These ports are used only when a new physical transporter is deployed on the item's host:
     * the transporter port and the start and end of the data port range in the deploy request.
     */
    private static final int TRANSPORTER_PORT = 9446;
    private static final int DATA_PORT_RANGE_START = 9448;
    private static final int DATA_PORT_RANGE_END = 10000;

    /**
     * The lock is taken before the item is reattached, so the refresh works on the current stored
     * copy while it holds the lock.
     */
    public void run(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        LockResult lock = null;
        OracleRmanDiscoveryItem di = request.getDiscoveryItem();
        try {
            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            di = gr.reattach(di);
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // A lock that could not be taken (lock still null and a LockServiceException) is
            // skipped without error only when the request sets skipOnLockFail, as the orphan
            // refresh does. Any other failure is rethrown.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // doRefresh catches its own failures, so what reaches this handler comes from locking
            // or the reattach. The checked type passes through as it is, and anything else, Errors
            // included, is wrapped.
            throw t instanceof OracleRmanDiscoveryServiceException e ? e : new OracleRmanDiscoveryServiceException(t);
        } finally {
            // This runs on every path, including the early return for a skipped lock.
            lockService.unlock(lock);
        }
    }

    /**
     * The same type name is used in the started, updated and failed events and in the EventError63
     * alarm text.
     */
    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.oraclerman.di");
    }

    /**
     * Failures of the refresh steps are caught here rather than thrown, so run returns normally
     * even when the item ends up INACCESSIBLE.
     */
    private void doRefresh(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        DateTime start = DatetimeUtils.getCurrentDatetime();
        // This is read before anything changes. A pending create marks a first refresh, which sets
        // the events' isNew flag and decides whether a failure removes the item's contents.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo();
        eventInfo.setItemType(getDiTypeName()).setName(di.getName()).setTitle(Lang.toKey("name.oracle.rman"));
        alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        try {
            // setState at the end resets the status to NONE, so the UPDATING status does not
            // outlast the refresh on success or failure.
            discoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            ensureTransporter(di);
            // discover throws when the database cannot be read, which lands in the outer catch.
            // The database it returns feeds the unsupported-version check.
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, refreshOracleRmanDatabaseOperation.discover(di, null));
            try {
                // the jobs of the database groups take in the new databases; a failure here does not fail the refresh
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                        CommonConstants.HvType.ORACLERMAN));
            } catch (Throwable t) {
                // The error is only logged, and the refresh still reaches the OK state.
                alerter.error(t);
            }
            // setState returns the reattached instance, which the updated event must carry. An OK
            // state with isPreserveAlarm false also clears the alert and alarms, applies pending
            // edits and resets the change status.
            di = discoveryItemService.setState(di, Stateful.STATE.OK, false);
            // The duration is in whole elapsed seconds: a start at 10:00:00.8 and an end at
            // 10:00:03.1 give 2.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
        } catch (Throwable t) {
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // handleFailure catches its own errors, so the INACCESSIBLE state below is still
            // attempted.
            handleFailure(di, preferredErrorTarget, isNew, t);
            try {
                // The state is not OK, so the alert, pending edits and change status stay. Only
                // the state, the status (NONE) and the progress (0) change.
                discoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * The database host's transporter, with the item in its Oracle RMAN deployment info. A host without one gets a
     * physical transporter deployed; a transporter or physical machine agent already on the host is reused only once
     * the user has confirmed it (until then the item asks for confirmation and the refresh fails with that reason).
     */
    private TransporterHost ensureTransporter(OracleRmanDiscoveryItem di) throws Exception {
        // The first choice is a transporter already bound to this item.
        TransporterHost th = oracleRmanTransporterHostService.getTransporterByDi(di);
        if (th == null) {
            // Otherwise the first transporter whose host equals the item's host, ignoring case, is
            // taken.
            th = transporterService.getAllTransporters().stream().filter(t -> di.getHost().equalsIgnoreCase(t.getHost()))
                    .findFirst().orElse(null);
            // With no transporter on the host, a physical one carrying the item is deployed and
            // returned directly, skipping the confirmation and the update below.
            if (th == null) {
                DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest().setOracleRmanDiscoveryItem(di);
                request.setName(di.getHost());
                request.setHost(di.getHost());
                request.setPort(TRANSPORTER_PORT);
                request.setDataPortRangeStart(DATA_PORT_RANGE_START);
                request.setDataPortRangeEnd(DATA_PORT_RANGE_END);
                request.setLocal(false);
                request.setPreventModification(false);
                request.setFirewalled(false);
                return managePhysicalTransporterOperation.deploy(request).getTransporterHost();
            }
            // A null confirmation counts as unconfirmed. The item is saved as asking for
            // confirmation, with a reason that depends on whether the transporter is physical, and
            // the alarm's description becomes the refresh failure.
            if (!Boolean.TRUE.equals(di.getConfirmed())) {
                CommonConstants.CONFIRM_REASON reason = TransporterHost.TYPE.PHYSICAL.equals(th.getType())
                        ? CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT : CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER;
                gr.write(() -> gr.save(gr.reattach(di).setConfirmToProceed(true).setConfirmReason(reason)));
                throw new OracleRmanDiscoveryServiceException(new TransporterConfirmationAlarm(di, reason).getDescription());
            }
        } else {
            // The id is copied to a local for the lambda. A bound transporter that is among the
            // item's transporters is returned unchanged; otherwise it falls through to the update
            // request carrying the item.
            Long id = th.getId();
            if (oracleRmanTransporterHostService.getTransportersByDi(di).stream().anyMatch(t -> t.getId().equals(id))) {
                return th;
            }
        }
        // This is reached for a confirmed reuse or for a bound transporter not listed for the
        // item. The request copies the transporter's current settings, and a null proxy flag
        // becomes false.
        UpdatePhysicalTransporterRequest request = new UpdatePhysicalTransporterRequest().setOracleRmanDiscoveryItem(di);
        request.setId(th.getId());
        request.setName(th.getName());
        request.setHost(th.getHost());
        request.setPreventModification(th.getPreventModification());
        request.setPublicIp(th.getPublicIp());
        request.setPublicPort(th.getPublicPort());
        request.setTransporterPool(th.getTransporterPool());
        request.setProxyTransporter(Boolean.TRUE.equals(th.getIsProxyTransporter()));
        th = managePhysicalTransporterOperation.update(request).getTransporterHost();
        // The confirmation flag and reason are cleared on the item only after the update has
        // returned.
        gr.write(() -> gr.save(gr.reattach(di).setConfirmToProceed(false).setConfirmReason(null)));
        return th;
    }

    /**
     * Reports the failure as an alarm or as an alert on the item, then removes a new item's
     * contents. Its own errors are logged and never thrown.
     */
    private void handleFailure(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean isNew, Throwable t) {
        try {
            boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
            // The message is the description of the innermost cause, not of a wrapping exception.
            EventError63 alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(Utils.getRootCause(t)));
            // With no preferred target, the failure becomes an alarm.
            if (preferredErrorTarget == null || preferredErrorTarget.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                // The title depends on the case: a first refresh reads as add, an item with
                // changes reads as edit, and anything else as refresh. For example, isNew false
                // with hasChanges true gives the edit title.
                String title = Lang.get(isNew ? "oracle.rman.event.di.cannot.add.title"
                        : hasChanges ? "oracle.rman.event.di.cannot.edit.title" : "oracle.rman.event.di.cannot.refresh.title");
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
            if (isNew) {
                // Only the contents are removed here: the database with its savepoints and the
                // item's links in its transporters. The item itself stays.
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Throwable t1) {
            alerter.error(t1);
        }
    }
}
