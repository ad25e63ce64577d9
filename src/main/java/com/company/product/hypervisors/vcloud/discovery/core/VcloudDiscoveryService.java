/*
 * Serves as the entry point for vCloud inventory discovery: it creates, updates and rolls back
 * discovery items, refreshes items, storage, hosts, vApps and virtual machines, destroys source
 * items, and handles power state, snapshots and metadata collection. It does little work itself
 * and hands each call to an injected operation or service bean. Most methods wrap any failure in
 * VcloudDiscoveryServiceException. Request-driven methods either run the operation inline or, when
 * the request is async, queue a closure on the task executor that reports the outcome through the
 * request's success and failure callbacks. As a ConfigurationInfoIntegration it reports discovery
 * item, backup and replica counts for the vCloud hypervisor type.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.ValidateVcloudConnectionResponse;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.DestroySourceItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshEsxHostOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshVappOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a Spring bean behind a class-based (CGLIB) scoped proxy, so the class and its
 * public methods must stay non-final for the proxy to intercept them.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VcloudDiscoveryService implements ConfigurationInfoIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Resolver used to load all discovery items, to reattach entities after a refresh, and to run
     * the host-information walk inside its read callback.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private JobService jobService;

    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    @Autowired
    private DestroySourceItemOperation destroySourceItemOperation;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VappService vappService;

    @Autowired
    private RefreshStorageOperation refreshStorageOperation;

    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;

    @Autowired
    private RefreshEsxHostOperation refreshEsxHostOperation;

    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;

    @Autowired
    private VirtualCenterService virtualCenterService;

    @Autowired
    private HostService hostService;

    @Autowired
    private SnapshotOperation snapshotOperation;

    @Autowired
    private RefreshVappOperation refreshVappOperation;

    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;

    /**
     * Runs in a read-only transaction and returns true once at least one discovery item has
     * finished creation, because it reuses getDiscoveryItemCount and its pending-create filter.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Counts by loading every VcloudDiscoveryItem into memory and skipping those whose change
     * status reports a pending create. For example, three stored items with one still pending
     * creation give 2. The method is not transactional itself, so when it is called directly it
     * runs in whatever transaction the caller holds.
     */
    @Override
    public long getDiscoveryItemCount() {
        long count = 0;
        List<VcloudDiscoveryItem> allDi = gr.getAll(VcloudDiscoveryItem.class);
        for (VcloudDiscoveryItem di : allDi) {
            if (!di.getStateInfo().getChangeStatus().createIsPending()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public long getBackupCount() {
        // Any exception from the backup service is rethrown as an unchecked RuntimeException, so
        // the method declares no checked exceptions.
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.VCLOUD);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public long getReplicaCount() {
        try {
            // Counts replication jobs of the vCloud hypervisor type, with the job service
            // filtering on the target vid. Failures are rethrown unchecked, as in getBackupCount.
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.VCLOUD);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Catching Throwable means Errors as well as exceptions from the operation reach the caller
     * wrapped in VcloudDiscoveryServiceException.
     */
    public VcloudDiscoveryItem create(final CreateVcloudDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    public VcloudDiscoveryItem update(final UpdateVcloudDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Hands the item to the manage operation to undo its pending change. Any Throwable is wrapped
     * the same way as in create and update.
     */
    public void rollback(final VcloudDiscoveryItem di) throws VcloudDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Not wrapped: whatever the refresh operation throws reaches the caller unchanged, and the
     * connection result comes back in the response object.
     */
    public ValidateVcloudConnectionResponse validateVcloudConnection(final CreateVcloudDiscoveryItemRequest request, final VcloudDiscoveryItem di) {
        return refreshDiscoveryItemOperation.validateVcloudConnection(request, di);
    }

    public GetVirtualCentersResponse getVirtualCenters(final GetVirtualCentersRequest request, final VcloudDiscoveryItem di) throws VcloudDiscoveryServiceException {
        try {
            return refreshDiscoveryItemOperation.getVirtualCenters(request, di);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * In async mode the closure catches everything and reports it through request.failure, so the
     * outer catch only sees errors raised while queueing. In sync mode neither success nor failure
     * is called on the request, and a failure surfaces as a thrown
     * VcloudDiscoveryServiceException.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("vcloud.services.inventory.task.discovery", tf -> {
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
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Same inline-or-queued pattern as refresh, driving the refresh-all operation under its own
     * task name key.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws VcloudDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("vcloud.services.inventory.task.discovery.all", tf -> {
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
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Passes the tenancy state-change reason straight through, and exceptions are not wrapped
     * here.
     */
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws VcloudDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Returns the removal operation's precondition check without performing the removal.
     */
    public OperationCheckResponse canRemove(final VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        return removeDiscoveryItemOperation.canRun(di);
    }

    /**
     * Runs the removal directly. Failures surface as HypervisorDiscoveryServiceException rather
     * than the wrapper used elsewhere.
     */
    public void remove(final VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeDiscoveryItemOperation.run(di);
    }

    /**
     * Localizes the task name key with no arguments and queues the closure together with account
     * info from BasicAccountInfo.create(). The closures built in this class ignore their tf
     * parameter.
     */
    private void enqueue(final String taskNameKey, final TaskClosure tc) {
        taskExecutorService.queue(
                Lang.get(taskNameKey, new Object[0]),
                BasicAccountInfo.create(),
                tc);
    }

    /**
     * Destroys a source item inline or as a queued task, with the same success/failure reporting
     * rules as refresh.
     */
    public void destroySourceItem(final DestroySourceItemRequest request) throws VcloudDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("vcloud.services.inventory.task.source.item.destroy", tf -> {
                    try {
                        destroySourceItemOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                destroySourceItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    /**
     * Delegates to the virtual machine service, passing the vApp uuid alongside the savepoint
     * request. Exceptions are not wrapped.
     */
    public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest, final String vappUuid)
            throws VirtualMachineServiceException {
        return virtualMachineService.collectVmMetadata(vmMetadataRequest, vappUuid);
    }

    /**
     * Delegates vApp metadata collection to the vApp service, and its exception propagates
     * unchanged.
     */
    public VappMetadata collectVappMetadata(CreateSavepointMetadataRequest vmMetadataRequest)
            throws VappServiceException {
        return vappService.collectVappMetadata(vmMetadataRequest);
    }

    /**
     * Catches Exception rather than Throwable, so Errors from the storage refresh propagate
     * unwrapped. The refreshed Storage returned by the operation is passed back to the caller.
     */
    public Storage refresh(final Storage storage) throws VcloudDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * In async mode this returns null at once, and the operation's own response is discarded after
     * request.success, so callers must handle a null result. Only the synchronous path returns the
     * AccountVirtualMachineResponse.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(final AccountVirtualMachineRequest request) throws VcloudDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue("vcloud.services.inventory.task.vm.create.name", tf -> {
                    try {
                        accountVirtualMachineOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
                return null;
            }
            return accountVirtualMachineOperation.run(request);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    public VirtualMachine refresh(final VirtualMachine vm, final StopListener stopListener) throws VcloudDiscoveryServiceException {
        try {
            // The single-VM refresh request carries the stop listener so the operation can be
            // interrupted.
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
            // Returns what gr.reattach gives back for vm, so callers should use the returned
            // instance rather than the object they passed in.
            return gr.reattach(vm);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes the given vApps with the stop listener, and exceptions are wrapped.
     */
    public void refreshVapps(final List<Vapp> vapps, final StopListener stopListener) throws VcloudDiscoveryServiceException {
        try {
            refreshVappOperation.run(vapps, stopListener);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    public void refresh(final List<VirtualMachine> vms, final StopListener stopListener) throws VcloudDiscoveryServiceException {
        try {
            // Uses the multi-VM request type with the same refresh operation. Unlike the single-VM
            // overload, nothing is reattached or returned.
            refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(vms, stopListener));
            return;
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * Asks the virtual machine service whether the VM still exists and wraps its exceptions.
     */
    public boolean exists(final VirtualMachine vm) throws VcloudDiscoveryServiceException {
        try {
            return virtualMachineService.exists(vm);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * Chooses the service by runtime type: a VirtualMachine goes to the VM service and a Vapp to
     * the vApp service. Any other type, including null since instanceof is false for null, throws
     * FeatureNotSupportedException. That exception is caught by the same catch and reaches the
     * caller wrapped in VcloudDiscoveryServiceException.
     */
    public boolean isRunning(final SourceItem sourceItem) throws VcloudDiscoveryServiceException {
        try {
            if (sourceItem instanceof VirtualMachine) {
                return virtualMachineService.isRunning((VirtualMachine) sourceItem);
            } else if (sourceItem instanceof Vapp) {
                return vappService.isRunning((Vapp) sourceItem);
            } else {
                throw new FeatureNotSupportedException("Unsupported Source Item");
            }
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    public Host refresh(final Host esxHost) throws VcloudDiscoveryServiceException {
        try {
            // Refreshes the host through a request object, then returns the reattached host in the
            // same way as the VM refresh.
            refreshEsxHostOperation.run(new RefreshEsxHostRequest(esxHost));
            return gr.reattach(esxHost);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * Not wrapped: the power-state operation's exceptions reach the caller as they are.
     */
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws VcloudDiscoveryServiceException {
        changeVmPowerStateOperation.run(request);
    }

    /**
     * Refreshes the stored power state of one VM through the VM service.
     */
    public void refreshVmPowerState(final VirtualMachine vm) throws VcloudDiscoveryServiceException {
        try {
            virtualMachineService.refreshVmPowerState(vm);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws VcloudDiscoveryServiceException {
        try {
            // The response is created outside the read callback and filled in inside it, so it is
            // only complete once gr.read has run the closure.
            CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<HostInfo>();
                List<VcloudDiscoveryItem> allDi = gr.getAll(VcloudDiscoveryItem.class);
                for (VcloudDiscoveryItem di : allDi) {
                    // Skips items still pending creation, matching getDiscoveryItemCount, so
                    // support data covers the same items that are counted as configured.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        continue;
                    }
                    List<VirtualCenter> virtualCenters = virtualCenterService.getWithDiscoveryItem(di);

                    // Hosts are gathered from every virtual center of the current discovery item
                    // before any per-host data is read.
                    List<Host> hosts = new ArrayList<Host>();
                    for (VirtualCenter vc : virtualCenters) {
                        hosts.addAll(hostService.getByVirtualCenter(vc));
                    }
                    for (Host host : hosts) {
                        HostInfo hostInfo = new HostInfo();
                        // The HostInfo is added to the list before its fields are set. The list
                        // holds the same object, so the values set next still appear in the
                        // response.
                        hostInfoList.add(hostInfo);

                        // The VM count comes from the VM service per host, while the socket count
                        // is read from the host entity itself.
                        Integer vmCount = virtualMachineService.countByEsxHost(host);
                        hostInfo.setVmCount(vmCount);
                        hostInfo.setSocketCount(host.getSocketCount());
                    }
                }
                // The list is attached only after every item has been walked, so with no
                // configured items the response carries an empty list.
                response.setHostInfoList(hostInfoList);

            });

            return response;
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws VcloudDiscoveryServiceException {
        // Delegates the snapshot action directly, and exceptions are not wrapped.
        return snapshotOperation.run(request);
    }

    /**
     * Returns the VM service's query result for the request, wrapping any exception.
     */
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws VcloudDiscoveryServiceException {
        try {
            return virtualMachineService.getVirtualMachines(request);
        } catch (Exception e) {
            throw new VcloudDiscoveryServiceException(e);
        }
    }
}
