/*
 * Fronts the Proxmox VE discovery operations: most public methods hand the request to one
 * operation bean or to VirtualMachineService and wrap whatever escapes. Database access runs
 * inside GenericResolver read and write closures, and results leave the lambdas through
 * one-element arrays. A refresh either runs inline or is queued on the TaskExecutorService; when
 * queued, the caller learns the outcome only through the request's success and failure callbacks.
 * refreshAll and refreshOrphanedDiscoveryItems loop over stored items and send per-item failures
 * to the discovery alerter, so one bad item does not end the loop.
 */
package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.proxmox.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Adds, edits, refreshes and removes Proxmox VE discovery items (a host, or a cluster reached through one
 * of its nodes) and answers for their VMs: refresh, existence, power state. Every failure reaches
 * callers as ProxmoxDiscoveryServiceException (removal checks as HypervisorDiscoveryServiceException).
 */
@Service
public class ProxmoxDiscoveryService {

    /**
     * Runs the read and write closures, reattaches detached entities and reloads them by id after
     * a refresh.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Receives the per-item failures that refreshAll and refreshOrphanedDiscoveryItems report
     * instead of stopping.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Only asked whether an item is locked, to tell orphaned items from ones being refreshed.
     */
    @Autowired
    private LockService lockService;

    /**
     * Used only by canRemove to find the jobs that depend on an item.
     */
    @Autowired
    private JobService jobService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Create, update and rollback wrap any Throwable from the manage operation, Errors included,
     * into a ProxmoxDiscoveryServiceException.
     */
    public ProxmoxDiscoveryItem create(CreateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public ProxmoxDiscoveryItem update(UpdateProxmoxDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    public void rollback(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode the refresh is queued and its outcome goes to the request's callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws ProxmoxDiscoveryServiceException {
        // In async mode only a failure to queue the task reaches the outer catch. Failures of the
        // refresh itself go to request.failure, and request.success is called only after run
        // returns without throwing.
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.discovery", factory -> {
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Every item is refreshed in turn; a failing item does not stop the others, and the first
     * failure is rethrown at the end (in async mode it goes to the request's failure callback).
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("proxmox.services.inventory.task.discovery.all", factory -> {
                    try {
                        doRefreshAll(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                doRefreshAll(request);
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            // Rethrown unwrapped, so the first item failure thrown by doRefreshAll keeps its own
            // type instead of being wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Loads all items in one read, then refreshes each one outside that read with its own
     * synchronous request. Example: with three items where the second and third fail, both
     * failures go to the alerter, the loop finishes, and the second item's exception is thrown.
     */
    private void doRefreshAll(RefreshAllDiscoveryItemsRequest request) throws Exception {
        // A lambda cannot assign a local variable, so the list read inside it is handed out
        // through this one-element array.
        List<ProxmoxDiscoveryItem>[] items = new List[1];
        gr.read(() -> items[0] = gr.getAll(ProxmoxDiscoveryItem.class));
        ProxmoxDiscoveryServiceException firstFailure = null;
        for (ProxmoxDiscoveryItem di : items[0]) {
            try {
                // copyTo carries the outer request's settings into each per-item request. The
                // async flag is then forced off, so each item runs inline and its failure can be
                // caught here rather than going to a callback.
                RefreshDiscoveryItemRequest itemRequest = request.copyTo(new RefreshDiscoveryItemRequest()).setDiscoveryItem(di);
                itemRequest.setAsync(false);
                refreshDiscoveryItemOperation.run(itemRequest);
            } catch (ProxmoxDiscoveryServiceException e) {
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            } catch (RuntimeException re) {
                ProxmoxDiscoveryServiceException e = new ProxmoxDiscoveryServiceException(re);
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }

    /**
     * Items left UPDATING by a stop are set back and refreshed again; an item still locked by a
     * running refresh is left alone.
     */
    public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws ProxmoxDiscoveryServiceException {
        try {
            // Selects items whose stateInfo status is one of the intermediate states, through an
            // alias join on stateInfo.
            List<ProxmoxDiscoveryItem> items = gr.getMultipleByAttribute(ProxmoxDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
            for (ProxmoxDiscoveryItem di : items) {
                // An item that is still locked belongs to a refresh in progress, so its
                // intermediate status is not stale and is left as it is.
                if (lockService.isLocked(di)) {
                    continue;
                }
                // The reset to NONE is committed in its own write before the refresh starts. The
                // detached item is first reattached into this write's session.
                gr.write(() -> {
                    ProxmoxDiscoveryItem local = gr.reattach(di);
                    local.getStateInfo().setStatus(StateInfo.STATUS.NONE);
                    gr.save(local);
                });
                RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
                // The request also asks to skip, rather than fail, when the item's lock cannot be
                // taken at run time.
                request.setSkipOnLockFail(true);
                request.setAsync(false);
                // A failing item is only reported, so the rest are still processed. Any other
                // throwable ends the loop and is wrapped by the outer catch.
                try {
                    refreshDiscoveryItemOperation.run(request);
                } catch (ProxmoxDiscoveryServiceException e) {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Exceptions from the operation pass through as declared. The VM returned is a fresh load by
     * id, not the argument, so it shows what the refresh saved.
     */
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
        refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(virtualMachine, stopListener));
        return reload(virtualMachine);
    }

    /**
     * Returns nothing and reloads nothing, so callers must read the VMs again to see the refreshed
     * values.
     */
    public void refresh(Collection<VirtualMachine> virtualMachines, StopListener stopListener) throws ProxmoxDiscoveryServiceException {
        refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
    }

    /**
     * Refreshes the discovery item of the host and returns the host as recorded now.
     */
    public ProxmoxHost refresh(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
        // The discovery item is taken from the host reattached inside a read, refreshed
        // synchronously, and the host is then loaded again by id so the caller gets the saved
        // state rather than the stale argument.
        try {
            ProxmoxDiscoveryItem[] di = new ProxmoxDiscoveryItem[1];
            gr.read(() -> di[0] = gr.reattach(host).getDiscoveryItem());
            RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]);
            request.setAsync(false);
            refreshDiscoveryItemOperation.run(request);
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(ProxmoxHost.class, host.getId());
                }
            });
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * exists and isRunning go straight to VirtualMachineService with no wrapping here.
     */
    public boolean exists(VirtualMachine virtualMachine) throws ProxmoxDiscoveryServiceException {
        return virtualMachineService.exists(virtualMachine);
    }

    public boolean isRunning(VirtualMachine virtualMachine) throws ProxmoxDiscoveryServiceException {
        return virtualMachineService.isRunning(virtualMachine);
    }

    /**
     * Powers the VM on or off (a graceful request shuts the guest down) and waits for the result.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws ProxmoxDiscoveryServiceException {
        try {
            // The cast of a VM from another hypervisor throws a ClassCastException, which the last
            // catch wraps.
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            // Any power state other than ON, null included, takes the power-off branch.
            if (request.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                virtualMachineService.powerOnVm(vm, false);
            } else {
                virtualMachineService.powerOffVm(vm, false);
            }
        } catch (ProxmoxDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The recorded VMs of the request's discovery item, only those with the given uuids when
     * uuids are given.
     */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws ProxmoxDiscoveryServiceException {
        List<VirtualMachine> result = new ArrayList<>();
        for (VirtualMachine vm : virtualMachineService.getAllVmByDiscoveryItem((ProxmoxDiscoveryItem) request.getDiscoveryItem())) {
            // A null uuid list means no filter, while an empty list keeps nothing. Example: uuids
            // [a] over the recorded VMs a and b gives [a].
            if (request.getUuids() == null || request.getUuids().contains(vm.getUuid())) {
                result.add(vm);
            }
        }
        return result;
    }

    /**
     * The jobs that use the item block its removal.
     */
    public OperationCheckResponse canRemove(ProxmoxDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            // Removal may proceed exactly when the blocking-job list is empty. The same list is
            // returned as the blocking items, tagged with the checked item.
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty()).setCheckedItem(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Runs canRemove itself, so callers need not check first. Only a
     * ProxmoxDiscoveryServiceException from the removal is wrapped; unchecked exceptions pass
     * through as they are.
     */
    public void remove(ProxmoxDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        if (!canRemove(di).isCanProceed()) {
            throw new HypervisorDiscoveryServiceException(Lang.get("services.discovery.remove.item.in.use", di.getName()));
        }
        try {
            removeDiscoveryItemOperation.run(di);
        } catch (ProxmoxDiscoveryServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }

    /**
     * Uses an anonymous ExecuteAndReturnClosure because its execute method is generic, and a
     * lambda cannot implement a generic method.
     */
    private VirtualMachine reload(VirtualMachine vm) throws ProxmoxDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(VirtualMachine.class, vm.getId());
                }
            });
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The task name is the Lang text for the key, and the closure is queued under the account from
     * BasicAccountInfo.create().
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
