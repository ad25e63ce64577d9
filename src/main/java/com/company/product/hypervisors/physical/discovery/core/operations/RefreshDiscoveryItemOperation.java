/*
 * Refreshes one physical machine discovery item. run takes the item's exclusive lock, runs
 * doRefreshProxyTransporter and then doRefresh, and always unlocks. doRefresh raises started,
 * updated or failed discovery events; it moves the item to UPDATING, gets or creates the machine
 * record, deploys a transporter when the machine has none, discovers the machine and sets the item
 * OK. Any failure reaches run, which reports it as an alarm or as an attached alert, marks a
 * locked item INACCESSIBLE and rethrows it wrapped.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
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
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one physical machine discovery item under an exclusive lock: makes sure the machine
 * record and the transporter (agent) on it exist, reads the machine through the transporter, and
 * reports a failure as an alarm or as an alert attached to the item.
 */
@Component("PhysicalRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractDiscoveryOperation {

    /** Port the transporter on a physical machine listens on. */
    private static final int TRANSPORTER_PORT = 9446;
    /**
     * Data port bounds passed, with TRANSPORTER_PORT, only when ensureTransporter deploys a new
     * transporter; a transporter already on the machine keeps its own settings.
     */
    private static final int DATA_PORT_RANGE_START = 9448;
    private static final int DATA_PORT_RANGE_END = 10000;

    /**
     * Used only by report, to attach an alert to the item when the request's error target is not
     * an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Deploys the transporter for a machine that has none; see ensureTransporter.
     */
    @Autowired
    private ManagePhysicalTransporterOperation managePhysicalTransporterOperation;

    /**
     * Returns normally only on success or on a skipped lock; any other failure is reported first
     * and then thrown as PhysicalDiscoveryServiceException.
     */
    public void run(RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
        LockResult lock = null;
        PhysicalDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read from the item as passed in, before any refresh step runs; report
        // uses them to choose the alert title.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // lock stays null until this call returns, which is how the catch tells a failure to
            // lock apart from a failure of the refresh itself.
            lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            // Runs before doRefresh, so a failure here skips the machine refresh entirely.
            doRefreshProxyTransporter(di);
            doRefresh(di);
        } catch (Throwable t) {
            // A lock held by another refresh is skipped quietly when the request allows it.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                // Nothing is reported and the state is left unchanged; the finally block still
                // runs with the null lock.
                return;
            }
            report(di, request.getPreferredErrorTarget(), isNew, hasChanges, t);
            // Only a refresh that held the lock marks the item INACCESSIBLE. Because that state is
            // not OK, setState only resets status to NONE and progress to 0, so the alert just
            // attached by report stays.
            if (lock != null) {
                try {
                    // A failure to mark the state is only logged, so the original failure is still
                    // the one thrown.
                    physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, true);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // Every non-skipped failure is wrapped here, including a lock failure when the request
            // does not allow skipping.
            throw new PhysicalDiscoveryServiceException(t);
        } finally {
            // Runs on success, on failure and on the skip return.
            lockService.unlock(lock);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.physical.di");
    }

    private void doRefresh(PhysicalDiscoveryItem discoveryItem) throws Exception {
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // Read again here, before setState OK at the end clears the change status, so the updated
        // event still tells whether the item was new.
        boolean isNew = discoveryItem.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo();
        eventInfo.setItemType(getDiTypeName())
                .setName(discoveryItem.getName())
                .setTitle(Lang.toKey("name.physical.machine"));
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        // Starts as the passed item so the failed event has an item even if reattaching fails.
        PhysicalDiscoveryItem di = discoveryItem;
        try {
            di = gr.reattach(di);
            alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.starting", di.getHost(), di.getType(), di.getId());
            // UPDATING is not NONE, so setStatus also clears the alert left by the previous
            // refresh; nothing is written if the item is already UPDATING.
            physicalDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // Order matters: the transporter needs the machine record, and discover needs both.
            PhysicalMachine pm = getOrCreateMachine(di, startTime);
            ensureTransporter(di, pm);
            physicalMachineService.discover(new DiscoverPhysicalMachineRequest(pm));
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, pm);

            alerter.updateProgressAndDescription(event, 100, null);
            // setState with OK and isPreserveAlarm false clears the alert and the item's alarms,
            // applies pending edits and resets the change status. The returned instance replaces
            // di for the event.
            di = physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, false);
            // The duration counts whole seconds, truncated: a refresh of 2.7 seconds reports 2.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
        } catch (Throwable t) {
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            try {
                // Resetting progress is guarded separately, so its own failure is logged and t,
                // not t1, is rethrown.
                alerter.updateProgressAndDescription(event, 0, null);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            // The rethrown failure reaches run's catch, which reports it.
            throw t;
        }
    }

    /**
     * The machine record of the item; a new item gets one named after it.
     */
    private PhysicalMachine getOrCreateMachine(final PhysicalDiscoveryItem di, final DateTime now) throws Exception {
        // Everything happens inside the closure, on the reattached item, and the closure returns
        // the saved machine.
        return gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                PhysicalDiscoveryItem local = gr.reattach(di);
                PhysicalMachine pm = physicalMachineService.getByDi(local);
                // Only a LINUX item yields a LINUX machine; any other item type, null included,
                // yields WINDOWS, because equals is called on the constant. Counts and lists start
                // empty until discovery fills them.
                if (pm == null) {
                    pm = new PhysicalMachine()
                            .setType(PhysicalDiscoveryItem.TYPE.LINUX.equals(local.getType())
                                    ? PhysicalMachine.TYPE.LINUX : PhysicalMachine.TYPE.WINDOWS)
                            .setName(local.getName())
                            .setHostnameOrIp(local.getHost())
                            .setDiscoveryItem(local)
                            .setPhysicalMachineGroup(PhysicalUtils.getMachineGroup(local))
                            .setCoreCount(0)
                            .setSize(0L)
                            .setCpus(new ArrayList<>())
                            .setDisks(new ArrayList<>())
                            .setNics(new ArrayList<>())
                            .setVolumes(new ArrayList<>())
                            .setVideoAdapters(new ArrayList<>())
                            .setAdded(now)
                            .setUpdated(now);
                    pm.setCondition(Hierarchical.CONDITION.NORMAL);
                } else {
                    // An existing machine only takes the item's current name and host, so an
                    // edited item renames or readdresses it; its other fields are left to
                    // discovery.
                    pm.setName(local.getName()).setHostnameOrIp(local.getHost());
                }
                return (T) gr.save(pm);
            }
        });
    }

    /**
     * The transporter (agent) of the machine; one is recorded at the item's address when the
     * machine has none yet.
     */
    private TransporterHost ensureTransporter(PhysicalDiscoveryItem di, PhysicalMachine pm) throws Exception {
        // An existing transporter is returned as it is, with no check of its host or port.
        TransporterHost th = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);
        if (th != null) {
            return th;
        }
        alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.transporter.add", di.getHost());
        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
        request.setPhysicalMachine(pm);
        request.setName(di.getHost());
        request.setHost(di.getHost());
        // The transporter is named and addressed by the item's host; an item with host srv01 gets
        // a transporter srv01 on port 9446.
        request.setPort(TRANSPORTER_PORT);
        request.setDataPortRangeStart(DATA_PORT_RANGE_START);
        request.setDataPortRangeEnd(DATA_PORT_RANGE_END);
        request.setLocal(false);
        request.setPreventModification(false);
        request.setFirewalled(false);
        return managePhysicalTransporterOperation.deploy(request).getTransporterHost();
    }

    /**
     * Reporting never throws: any failure inside it is only logged, so run still goes on to mark
     * the state and rethrow the original failure.
     */
    private void report(PhysicalDiscoveryItem di, AbstractRequest.ERROR_TARGET target, boolean isNew, boolean hasChanges, Throwable t) {
        try {
            AbstractEvent proxyFailed = handleRefreshProxyTransporterFailed(di, getDiTypeName(), t);
            // The event from handleRefreshProxyTransporterFailed wins when it is not null;
            // otherwise a generic error event carries the failure's description.
            AbstractEvent alarm = proxyFailed != null ? proxyFailed : new EventError63(di, getDiTypeName(), Utils.getDescription(t));
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                // New takes precedence over edited: a new item with pending changes gets the
                // cannot-add title, and only an item with neither flag gets cannot-refresh.
                String title = Lang.get(isNew ? "physical.event.di.cannot.add.title"
                        : (hasChanges ? "physical.event.di.cannot.edit.title" : "physical.event.di.cannot.refresh.title"));
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
