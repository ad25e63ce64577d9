/*
 * Fronts Nutanix discovery items and their VMs. Item create, update and rollback go to
 * ManageDiscoveryItemOperation, while removal and refreshes go to their own operations. VM calls
 * talk to Prism through a new ApiClient2 built from the item's host, port and credentials.
 * Refreshes run at once or are queued on TaskExecutorService, where the request's success or
 * failure callback reports the outcome. VM methods load the VM's discovery item in a read, call
 * Prism, then read the stored entity again. Most methods wrap any Throwable as
 * NutanixDiscoveryServiceException and pass one already of that type through unchanged.
 */
package com.company.product.hypervisors.nutanix.discovery.core;

import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.model.GetDtoUhuraVmInfoDTO;

import java.util.ArrayList;
import java.util.List;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds, edits, rolls back, refreshes and removes Nutanix discovery items (Prism of a cluster).
 * Every failure reaches callers as NutanixDiscoveryServiceException.
 */
@Service
public class NutanixDiscoveryService {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            // Catching Throwable also turns Errors and runtime exceptions into the checked service
            // exception.
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Undoes the pending edit (or the pending creation) and brings the tenant's copies along.
     */
    public void rollback(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            // The tenant's copies are updated only after the rollback succeeds; if rollback
            // throws, this call is skipped.
            manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        // Unlike most methods here, removal and its check pass HypervisorDiscoveryServiceException
        // through without wrapping it.
        return removeDiscoveryItemOperation.canRun(di);
    }

    public void remove(NutanixDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * In async mode the refresh is queued and its outcome goes to the request's callbacks.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // The task name is a message key translated by Lang, and the task is queued under
                // BasicAccountInfo.create().
                enqueue("nutanix.services.inventory.task.discovery", factory -> {
                    // Inside the task, failures go to request.failure and never reach the outer
                    // catch, which here covers only the queuing.
                    try {
                        refreshDiscoveryItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // In synchronous mode errors are thrown directly, and neither success nor failure
                // is called.
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws NutanixDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                // Queued like the single-item refresh; the outcome of every item's refresh reaches
                // only the request's callbacks.
                enqueue("nutanix.services.inventory.task.discovery.all", factory -> {
                    try {
                        refreshAllDiscoveryItemsOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the VMs (and networks) of the VM's discovery item from Prism again and returns the VM
     * as recorded now; a VM Prism no longer lists comes back NOT_FOUND.
     */
    public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem di = getDiscoveryItem(virtualMachine);
            // The stop flag is checked once, after the discovery item is loaded and before any
            // Prism call; a stop requested later does not interrupt the refresh.
            if (stopListener != null && stopListener.isStopped()) {
                throw new ExecutionStoppedException();
            }
            // Rediscovers every VM of the discovery item, not only this one.
            refreshVirtualMachines(di);
            // The VM is read again by id in a separate read, so the result reflects what discovery
            // has just stored.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(VirtualMachine.class, virtualMachine.getId());
                }
            });
        } catch (NutanixDiscoveryServiceException e) {
            // Rethrown as it is, so a specific message such as the one from getDiscoveryItem is
            // not wrapped a second time.
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Refreshes the discovery item of the cluster and returns the cluster as recorded now.
     */
    public NutanixCluster refresh(NutanixCluster cluster) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem[] di = new NutanixDiscoveryItem[1];
            // The cluster's discovery item is reached inside a read on the reattached cluster, and
            // the array carries it out of the lambda.
            gr.read(() -> di[0] = gr.reattach(cluster).getDiscoveryItem());
            // Goes through refresh(RefreshDiscoveryItemRequest), so its async handling and
            // exception wrapping apply; the cluster is read again afterwards.
            refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]));
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    return (T) gr.get(NutanixCluster.class, cluster.getId());
                }
            });
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Whether Prism still lists the VM.
     */
    public boolean exists(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        // Fetches the whole VM list from Prism on each call.
        return findOnCluster(virtualMachine) != null;
    }

    public boolean isRunning(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        GetDtoUhuraVmInfoDTO vm = findOnCluster(virtualMachine);
        // Only a Prism power state of "on", in any letter case, counts as running; a VM that is
        // not found gives false.
        return vm != null && "on".equalsIgnoreCase(vm.getPowerState());
    }

    /**
     * Powers the VM on or off through Prism and records its new power state.
     */
    public void changeVmPowerState(ChangeVmPowerStateRequest request) throws NutanixDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            NutanixDiscoveryItem di = getDiscoveryItem(vm);
            // Any requested state other than ON is sent as OFF.
            String transition = request.getPowerState() == VmSummaryProvider.POWER_STATE.ON ? "ON" : "OFF";
            new VmsApi(client(di)).setPowerState(vm.getUuid(), transition);
            // All VMs of the item are rediscovered after the power call, so the stored power state
            // is read back from Prism.
            refreshVirtualMachines(di);
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The recorded VMs of the request's discovery item, only those with the given uuids when
     * uuids are given.
     */
    public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws NutanixDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    List<VirtualMachine> result = new ArrayList<>();
                    // A null uuid list means no filter, while an empty list returns no VMs.
                    for (VirtualMachine vm : virtualMachineService.getByDiscoveryItem(gr.reattach((NutanixDiscoveryItem) request.getDiscoveryItem()))) {
                        if (request.getUuids() == null || request.getUuids().contains(vm.getUuid())) {
                            result.add(vm);
                        }
                    }
                    return (T) result;
                }
            });
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private void refreshVirtualMachines(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        ApiClient2 client = client(di);
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // Both discoveries share one timestamp, and the result of network discovery is passed into
        // VM discovery, so networks are read from Prism before VMs.
        virtualMachineService.discover(di, new VmsApi(client).getVMs(), virtualMachineService.discoverNetworks(di, new NetworksApi(client).getNetworks(), now), now);
    }

    private GetDtoUhuraVmInfoDTO findOnCluster(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        try {
            for (GetDtoUhuraVmInfoDTO vm : new VmsApi(client(getDiscoveryItem(virtualMachine))).getVMs()) {
                // The first Prism VM with a matching uuid is returned; with no match the result is
                // null.
                if (vm.getUuid().equals(virtualMachine.getUuid())) {
                    return vm;
                }
            }
            return null;
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private NutanixDiscoveryItem getDiscoveryItem(VirtualMachine virtualMachine) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem[] di = new NutanixDiscoveryItem[1];
            gr.read(() -> {
                // A missing VM and a VM without a discovery item both end in the "No VM" exception
                // below.
                VirtualMachine local = gr.get(VirtualMachine.class, virtualMachine.getId());
                di[0] = local == null ? null : local.getDiscoveryItem();
                if (di[0] != null) {
                    // The result is discarded; the call only reads the host while the read is
                    // still open, before the item is used outside it.
                    di[0].getHost();
                }
            });
            if (di[0] == null) {
                throw new NutanixDiscoveryServiceException("No VM " + virtualMachine.getName());
            }
            return di[0];
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private static ApiClient2 client(NutanixDiscoveryItem di) {
        // A new client is built on each call from the item's stored connection settings; nothing
        // is cached between calls.
        return new ApiClient2(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // The task is named by the translated text of the key.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }
}
