/*
 * Refreshes one Hyper-V discovery item: run takes an exclusive REFRESH lock, doRefresh connects to
 * the item's host and writes the cluster, host and VMs it reports, and any failure returns to run,
 * which reports it through report() and wraps it. A single start time taken in doRefresh stamps
 * every added and updated value in that refresh, including the NOT_FOUND marks. The order matters:
 * the status is set to UPDATING before connecting, VMs are discovered only after the host record
 * exists, and markNotFound runs last because it needs the set of VM UUIDs seen in this pass.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervCannotConnectAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervInvalidLoginAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.event.HypervVersionNotSupportedAlarm;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Hyper-V discovery item under an exclusive lock: connects to its host over
 * WS-Management, records the cluster (for a cluster item), the host and its VMs, marks VMs the host
 * no longer has NOT_FOUND, and reports a failure as an alarm or as an alert attached to the item.
 */
@Component("HypervRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    /**
     * Used by report() to attach an alert to the item when the request does not ask for an alarm.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Sets the item's status and state before, after and on failure of a refresh.
     */
    @Autowired
    private HypervDiscoveryItemService discoveryItemService;

    /**
     * Finds the cluster already recorded for a cluster item, so a refresh updates it rather than
     * adding a second one.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Writes the host record and lists an item's hosts for markNotFound.
     */
    @Autowired
    private HostService hostService;

    /**
     * The request's preferred error target decides how report() shows a failure; every failure
     * except a skipped lock is rethrown as HypervDiscoveryServiceException.
     */
    public void run(RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
        LockResult lock = null;
        HypervDiscoveryItem di = request.getDiscoveryItem();
        // Both flags are read before the refresh changes the item, so report() can still choose
        // the add, edit or refresh title on failure.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // If locking throws, lock stays null; the catch block uses that to tell a lock failure
            // apart from a refresh failure.
            lock = lockExclusively(di, LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH);
            doRefresh(di);
        } catch (Throwable t) {
            // A lock held elsewhere is skipped silently only when the request allows it, as
            // refreshOrphanedDiscoveryItems does; any other failure, or a lock failure without
            // that flag, is reported and rethrown.
            if (lock == null && (t instanceof LockServiceException) && request.isSkipOnLockFail()) {
                return;
            }
            report(di, request.getPreferredErrorTarget(), isNew, hasChanges, t);
            // The item is marked INACCESSIBLE only when this call held the lock, so an item being
            // refreshed by someone else keeps its state.
            if (lock != null) {
                try {
                    discoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, true);
                } catch (Exception e) {
                    alerter.error(e);
                }
            }
            // Wraps any Throwable, including errors, so callers see one exception type.
            throw new HypervDiscoveryServiceException(t);
        } finally {
            // Runs on every exit, including the skip return; lock is null there when locking
            // failed.
            lockService.unlock(lock);
        }
    }

    private static I18nKey getDiTypeName() {
        return Lang.toKey("name.hyperv.di");
    }

    /**
     * Throws the original failure unchanged after sending the failed event, so run can report it.
     */
    private void doRefresh(HypervDiscoveryItem discoveryItem) throws Exception {
        // One timestamp for the whole pass: a VM record stamped earlier than this time was not
        // touched by this refresh.
        final DateTime startTime = DatetimeUtils.getCurrentDatetime();
        // Read again here because run's flags are not passed in; it decides the isNew value sent
        // with the updated or failed event.
        boolean isNew = discoveryItem.getStateInfo().getChangeStatus().createIsPending();
        DiscoveryItemEventInfo eventInfo = new DiscoveryItemEventInfo();
        eventInfo.setItemType(getDiTypeName()).setName(discoveryItem.getName()).setTitle(Lang.toKey("name.hyperv.host"));
        // The started event is kept so its progress can be set to 100 on success or reset to 0 on
        // failure.
        Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(eventInfo));
        HypervDiscoveryItem di = gr.reattach(discoveryItem);
        try {
            alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.starting", di.getHost(), di.getType(), di.getId());
            // Set before connecting, so the item shows UPDATING for the whole connection and
            // discovery.
            discoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);
            // The connection closes at the end of this block, before the item's state is set to
            // OK.
            try (HypervService service = connect(di)) {
                // A cluster item whose host reports no cluster name fails here; report() picks the
                // no-cluster alarm only when the failure's description contains "no cluster".
                if (HypervDiscoveryItem.TYPE.CLUSTER.equals(di.getType()) && service.getClusterName() == null) {
                    throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.discovery.host.no.cluster", di.getHost()));
                }
                // A host OS above the supported version raises a warning only; the refresh goes
                // on.
                if (HypervUtils.isAboveMaximumSupportHypervVersion(service.getHostOsVersion())) {
                    alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new HypervVersionNotSupportedAlarm(di, getDiTypeName()));
                }
                // di is reassigned below, so the anonymous class needs this final copy to capture
                // it.
                final HypervDiscoveryItem localDi = di;
                // The cluster and the host are written in one gr.writeAndReturn closure, so the
                // host is saved together with the cluster it points to.
                HypervHost host = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        HypervDiscoveryItem attached = gr.reattach(localDi);
                        HypervCluster cluster = null;
                        // The cluster is created or updated whenever the host reports a cluster
                        // name, even for a non-cluster item; otherwise cluster stays null and the
                        // host is discovered without one.
                        if (service.getClusterName() != null) {
                            cluster = clusterService.getByDiscoveryItem(attached);
                            // Only a new cluster gets its added time; an existing one keeps it,
                            // and both get updated set to the start time.
                            if (cluster == null) {
                                cluster = new HypervCluster().setDiscoveryItem(attached).setAdded(startTime);
                            }
                            // The cluster name is stored as both the name and the UUID.
                            cluster.setName(service.getClusterName()).setUuid(service.getClusterName())
                                    .setVersion(service.getHostOsVersion()).setUpdated(startTime);
                            cluster.setCondition(Hierarchical.CONDITION.NORMAL);
                            cluster = gr.save(cluster);
                        }
                        return (T) hostService.discover(attached, cluster, service, startTime);
                    }
                });
                // Holds the UUIDs of VMs discovered in this pass. A VM for which discover returns
                // null is not added, so a stored VM with that UUID is marked NOT_FOUND below.
                Set<String> seen = new HashSet<>();
                for (Msvm_ComputerSystem hypervVm : service.getVirtualMachines()) {
                    // Each VM is discovered outside the host's write closure, once the host record
                    // exists to link it to.
                    VirtualMachine vm = virtualMachineService.discover(new VmDiscoveryRequest(di, host, hypervVm, startTime, false));
                    if (vm != null) {
                        seen.add(vm.getUuid());
                    }
                }
                // Runs only after every VM was listed, because it marks NOT_FOUND every stored VM
                // whose UUID is missing from seen.
                markNotFound(di, host, seen, startTime);
                checkAndDisplayUnSupportedVersionProtectionAlarms(di, host);
            }
            alerter.updateProgressAndDescription(event, 100, null);
            // di is replaced by the result of setState, so the updated event below carries the
            // stored item.
            di = discoveryItemService.setState(di, Stateful.STATE.OK, false);
            // The event carries the elapsed whole seconds: a refresh that started 42.7 seconds
            // earlier reports 42.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
        } catch (Throwable t) {
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(eventInfo,
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // Wrapped in its own try so a failure while resetting progress is only logged and
            // cannot replace t.
            try {
                alerter.updateProgressAndDescription(event, 0, null);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw t;
        }
    }

    /**
     * VMs of the host that the host did not list this time, and the item's other hosts (no longer at its address)
     * with their VMs, are kept but marked NOT_FOUND.
     */
    private void markNotFound(final HypervDiscoveryItem di, final HypervHost host, final Set<String> seen, final DateTime now) throws Exception {
        // Every host and VM change for the item happens inside one gr.write closure.
        gr.write(() -> {
            for (HypervHost other : hostService.getByDiscoveryItem(gr.reattach(di))) {
                // Any host of the item other than the one just discovered counts as gone, because
                // the item's address now leads to a different host.
                boolean gone = !other.getId().equals(host.getId());
                // A host already NOT_FOUND is left alone, so its updated time still shows when it
                // disappeared.
                if (gone && other.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                    other.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                    other.setUpdated(now);
                    gr.save(other);
                }
                // A gone host is given an empty set, so all of its VMs are marked. Example: with
                // current host A and old host B, B and all of B's VMs are marked, and only A's VMs
                // missing from seen are marked.
                markNotFound(other, gone ? Set.of() : seen, now);
            }
        });
    }

    private void markNotFound(final HypervHost host, final Set<String> seen, final DateTime now) throws Exception {
        for (VirtualMachine vm : virtualMachineService.getByHost(host)) {
            // A VM already NOT_FOUND is skipped, so the warning is logged and the updated time is
            // set only once.
            if (!seen.contains(vm.getUuid()) && vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND) {
                alerter.l7warn("hyperv.services.discovery.vm.not.found", vm.getName());
                vm.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                vm.setUpdated(now);
                gr.save(vm);
            }
        }
    }

    /**
     * Never throws: its own failures are only logged, so run still throws the refresh failure
     * afterward.
     */
    private void report(HypervDiscoveryItem di, AbstractRequest.ERROR_TARGET target, boolean isNew, boolean hasChanges, Throwable t) {
        try {
            String reason = Utils.getDescription(t);
            AbstractEvent alarm;
            // The checks run in order: a description containing "Access denied" gives the login
            // alarm even when the root cause is also a ConnectException.
            if (reason != null && reason.contains("Access denied")) {
                alarm = new HypervInvalidLoginAlarm(di, getDiTypeName());
            } else if (reason != null && reason.contains("no cluster")) {
                alarm = new HypervHostHasNoClusterInfoAlarm(di, getDiTypeName());
            } else if (Utils.getRootCause(t) instanceof java.net.ConnectException) {
                alarm = new HypervCannotConnectAlarm(di, getDiTypeName());
            } else {
                // Any other failure becomes a generic event carrying the failure's description.
                alarm = new EventError63(di, getDiTypeName(), reason);
            }
            // With an alarm target the alarm is raised; otherwise only its description is kept, in
            // an alert attached to the item.
            if (target.isAlarm()) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                // isNew takes precedence: a new item gets the cannot-add title even if it has
                // changes; an existing item gets cannot-edit when it has changes, and
                // cannot-refresh otherwise.
                String title = Lang.get(isNew ? "hyperv.event.di.cannot.add.title"
                        : (hasChanges ? "hyperv.event.di.cannot.edit.title" : "hyperv.event.di.cannot.refresh.title"));
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
}
