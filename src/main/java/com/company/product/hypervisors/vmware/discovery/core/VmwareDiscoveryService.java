/*
 * Gives callers one entry point for VMware discovery work: creating, updating, rolling back,
 * refreshing and removing discovery items, and refreshing or acting on the virtual machines, ESX
 * hosts and storage found under them. Each call is handed to an injected operation or service
 * bean, and many methods wrap whatever the delegate throws in a single checked exception type. The
 * request-based refresh, refreshAll, accountSavepoints, accountVirtualMachine and
 * destroyVirtualMachine methods run their operation inline, or, when the request is async, queue
 * it on the task executor and report the outcome through the request's success or failure
 * callbacks. The class also supplies inventory counts for configuration reporting, schedules
 * periodic closing of old vSphere logins for the master tenant, and gathers per-host VM statistics
 * for support data.
 */
package com.company.product.hypervisors.vmware.discovery.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmMetadata;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshEsxHostOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVirtualMachinesOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.vmware.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHostsResponse;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.vmware.vim.idle.VimLoginService;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * With TARGET_CLASS, Spring injects a class-based proxy of this bean instead of the instance
 * itself.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class VmwareDiscoveryService implements ConfigurationInfoIntegration, TenantLifecycleAware {
    /**
     * The qualifier picks the Alerter bean named AlerterDiscovery. In this class it is used only
     * to report cluster-count failures.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    /**
     * Used for the unique periodic session-cleanup task and, through enqueue, for the async
     * variants of the request-based methods.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;
    @Autowired
    private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;
    @Autowired
    private AccountSavepointOperation accountSavepointOperation;
    @Autowired
    private AccountVirtualMachineOperation accountVirtualMachineOperation;
    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;
    @Autowired
    private RefreshVirtualMachinesOperation refreshVirtualMachinesOperation;
    @Autowired
    private DestroyVirtualMachineOperation destroyVirtualMachineOperation;
    @Autowired
    private RefreshStorageOperation refreshStorageOperation;
    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    @Autowired
    private ManageDiscoveryItemOperation manageDiscoveryItemOperation;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private JobService jobService;
    @Autowired
    private RefreshEsxHostOperation refreshEsxHostOperation;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private ChangeVmPowerStateOperation changeVmPowerStateOperation;
    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;
    @Autowired
    private SnapshotOperation snapshotOperation;
    @Autowired
    private GetVirtualMachinesOperation getVirtualMachinesOperation;
    @Autowired
    private VmwareDiscoveryItemService vmwareDiscoveryItemService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private ClusterService clusterService;

    /**
     * Only the master tenant schedules the cleanup, so the sweep runs once for the whole system
     * and not once per tenant. Enabling any other tenant does nothing here.
     */
    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            String name = Lang.get("vmware.services.inventory.task.session.close");
            // queueUnique gets a localized name, the master system account and a silent periodic
            // schedule every 15 seconds. Each run calls processOpenViUserSessions, so a login idle
            // since a given moment is closed within about 15 seconds after it passes the
            // five-minute mark.
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(PERIODIC_SCHEDULE_UUID, name, ScheduleConstants.EveryType.SECOND, 15, null).beSilent(),
                    (TaskClosure) factory -> processOpenViUserSessions()
            );
        }
    }

    /**
     * A random id created once, when the class is loaded. Every tenantEnable call in the same run
     * passes this same id to the schedule, and the id changes after a restart.
     */
    private static final String PERIODIC_SCHEDULE_UUID = UUID.randomUUID().toString();

    /**
     * Logs out vSphere sessions that have been open for more than five minutes.
     */
    private void processOpenViUserSessions() {
        // The cutoff is in milliseconds: 300 * 1000 = 300000.
        VimLoginService.logoutOlderThan(300 * 1000);
    }

    /**
     * Runs when the container destroys the bean. It closes every session older than 5 * 1000 =
     * 5000 ms, a much tighter cutoff than the five-minute periodic sweep, so nearly all logins
     * still open are closed at shutdown.
     */
    @PreDestroy
    private void onDestroy() {
        VimLoginService.logoutOlderThan(5 * 1000);
    }

    /**
     * True as soon as at least one discovery item exists. The count comes from
     * getDiscoveryItemCount, so zero items gives false. The count runs inside a read-only
     * transaction.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isConfigured() {
        return getDiscoveryItemCount() > 0;
    }

    /**
     * Any Throwable from the create operation, including Errors, is wrapped in
     * VmwareDiscoveryServiceException.
     */
    public VmwareDiscoveryItem create(final CreateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.create(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Same wrapping as create, applied to the update operation.
     */
    public VmwareDiscoveryItem update(final UpdateVmwareDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try {
            return manageDiscoveryItemOperation.update(request);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * The rollback runs first. Only after it returns are the item's tenant states changed with the
     * arguments false, false and null. If the rollback throws, the state change is skipped and the
     * failure is wrapped.
     */
    public void rollback(final VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
        try {
            manageDiscoveryItemOperation.rollback(di);
            manageDiscoveryItemOperation.changeStateForDIsInTenant(
                    di,
                    false,
                    false,
                    null
            );
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }


    /**
     * Returns the removal operation's pre-check result without removing anything. Failures surface
     * as HypervisorDiscoveryServiceException to match remove.
     */
    public OperationCheckResponse canRemove(final VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            return removeDiscoveryItemOperation.canRun(di);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removal happens in a fixed order: first the transporters of the item's VM agents, then its
     * IO filter daemon transporters, and only then the discovery item itself. If any transporter
     * removal throws one of the caught types, the sequence stops and the item is not removed.
     */
    @SuppressWarnings("unchecked")
    public void remove(final VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
        	//remove agents
    		List<TransporterHost> vmAgents = getVmAgentsByDi(di);
    		for(TransporterHost host : vmAgents) {
				RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(host).setDestroy(false);
	    		// Synchronous removal: each transporter is gone before the loop moves on, and all
	    		// of them are gone before the discovery item is removed.
	    		removeTransporterRequest.setAsync(false);
	    		transporterService.remove(removeTransporterRequest);
    		}
    		
            // The second group of transporters comes from the realtime replication job service for
            // the same item. They are removed the same way: synchronously, with destroy set to
            // false.
            List<TransporterHost> ioFilterDaemonTransporters =  realtimeReplicationJobService.getVmwareIoFilterDaemonTransporters(di);
            for (TransporterHost ioFilterDaemonHost : ioFilterDaemonTransporters) {
                RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(ioFilterDaemonHost).setDestroy(false);
                removeTransporterRequest.setAsync(false);
                transporterService.remove(removeTransporterRequest);
            }
            
            // Reached only after every transporter removal above has returned.
            removeDiscoveryItemOperation.run(di);
        } catch (TransporterServiceException | HypervisorDiscoveryServiceException | TransporterHostServiceException e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }
    
    /**
     * Lists the item's VM inventory nodes by its node type and id, then maps each VM's vid to its
     * transporter host. VMs with no transporter are skipped. A null item or an item with no id
     * gives an empty list and makes no lookups.
     */
    @SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<TransporterHost> getVmAgentsByDi(VmwareDiscoveryItem di) throws HypervisorDiscoveryServiceException {
    	List<TransporterHost> result = new ArrayList<>();
    	if (di != null && di.getId() != null) {
    		// The node type is the string form of the VMWARE_DISCOVERY_ITEM constant. Together
    		// with the item id it selects the VMs under this item.
    		final String nodeType = ApiConstants.VMWARE_TYPE.VMWARE_DISCOVERY_ITEM.toString();
    		final Long id = di.getId();
    		
    		try {
				List<InventoryNode> lst = inventoryNodeService.listVirtualMachine(nodeType, id);
				for (InventoryNode inventoryNode : lst) {
					// Each returned node is cast to VirtualMachineNodeDto to read its vid. A
					// ClassCastException from a node of another type is wrapped by the catch
					// below.
					String vid = ((VirtualMachineNodeDto) inventoryNode).getVid();
					TransporterHost th = transporterService.getByVmVid(vid);
					if(th != null) {
						result.add(th);
					}
				}
			} catch (Throwable t) {
				throw new HypervisorDiscoveryServiceException(t);
			} 
    	}

		return result;
    }

    /**
     * Returns whatever storage object the refresh operation returns. Exceptions are wrapped;
     * Errors are not caught here.
     */
    public Storage refresh(final Storage storage) throws VmwareDiscoveryServiceException {
        try {
            return refreshStorageOperation.run(storage);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Runs the refresh with the given stop listener. It then returns the value of gr.reattach for
     * the same vm, not the argument itself.
     */
    public VirtualMachine refresh(final VirtualMachine vm, final StopListener stopListener) throws VmwareDiscoveryServiceException {
        try {
            refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, stopListener));
            return gr.reattach(vm);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Refreshes the whole list in one request that shares the stop listener. Nothing is returned,
     * so callers read any updated state themselves.
     */
    public void refresh(final List<VirtualMachine> virtualMachines, final StopListener stopListener) throws VmwareDiscoveryServiceException {
        try {
            refreshVirtualMachinesOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Passes the reason straight to the operation. Unlike its neighbours it does no wrapping, so
     * whatever the operation throws reaches the caller unchanged.
     */
    public void refreshOrphanedDiscoveryItems(final MultitenancyConstants.STATE_CHANGE_REASON reason) throws VmwareDiscoveryServiceException {
        refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
    }

    /**
     * Thin wrapper that turns any Exception from the VM service into
     * VmwareDiscoveryServiceException.
     */
    public boolean exists(final VirtualMachine virtualMachine) throws VmwareDiscoveryServiceException {
        try {
            return virtualMachineService.exists(virtualMachine);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Same wrapping as exists, for the running-state check.
     */
    public boolean isRunning(final VirtualMachine virtualMachine) throws VmwareDiscoveryServiceException {
        try {
            return virtualMachineService.isRunning(virtualMachine);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * When the request is async, the refresh is queued under a localized task name and this method
     * returns at once. The result is reported only through request.success or request.failure.
     * When it is not async, the operation runs inline, neither callback is called here, and
     * failures are wrapped. The outer catch also covers a failure to queue the task.
     */
    public void refresh(final RefreshDiscoveryItemRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "vmware.services.inventory.task.discovery",
                        factory -> {
                            try {
                                refreshDiscoveryItemOperation.run(request);
                                // success is called only when run returns normally. Any Throwable
                                // from run skips it and goes to failure, so exactly one callback
                                // fires per queued run.
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                refreshDiscoveryItemOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async or inline pattern as the single-item refresh, applied to all
     * discovery items under its own task name.
     */
    public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "vmware.services.inventory.task.discovery.all",
                        factory -> {
                            try {
                                refreshAllDiscoveryItemsOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                refreshAllDiscoveryItemsOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async or inline pattern for accounting savepoints. Outcomes in async mode
     * reach the caller only through the request callbacks.
     */
    public void accountSavepoints(final AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "vmware.services.inventory.task.sp.create.name",
                        factory -> {
                            try {
                                accountSavepointOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                accountSavepointOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async or inline pattern. In async mode the operation's response is
     * discarded inside the task and null is returned, so the return value is meaningful only when
     * isAsync is false.
     */
    public AccountVirtualMachineResponse accountVirtualMachine(final AccountVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "vmware.services.inventory.task.vm.create.name",
                        factory -> {
                            try {
                                accountVirtualMachineOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
                // null here means the work was queued, not that the account step produced no
                // response.
                return null;
            } else {
                return accountVirtualMachineOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Follows the same async or inline pattern for destroying a VM. In async mode the caller
     * learns of completion only through the request callbacks.
     */
    public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "vmware.services.inventory.task.vm.destroy",
                        factory -> {
                            try {
                                destroyVirtualMachineOperation.run(request);
                                request.success();
                            } catch (Throwable t) {
                                request.failure(t);
                            }
                        }
                );
            } else {
                destroyVirtualMachineOperation.run(request);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Counts backup objects with the VMware hypervisor type. Any checked failure is rethrown as an
     * unchecked RuntimeException, so the method declares no exception.
     */
    @Override
    public long getBackupCount() {
        try {
            return backupObjectService.getCountByHvType(CommonConstants.HvType.VMWARE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the count straight through. isConfigured depends on this value being greater than
     * zero.
     */
    @Override
    public long getDiscoveryItemCount() {
        return vmwareDiscoveryItemService.getDiscoveredItemCount();
    }

    /**
     * Counts VMware replication jobs that have a non-empty target vid. Any Exception is rethrown
     * as RuntimeException.
     */
    @Override
    public long getReplicaCount() {
        try {
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same count for real-time replication jobs. Only JobServiceException is caught and turned
     * into a RuntimeException.
     */
    @Override
    public long getRealtimeReplicaCount() {
        try {
            return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REAL_TIME_REPLICATION, CommonConstants.HvType.VMWARE);
        } catch (JobServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A cluster service failure is sent to the alerter and 0 is returned instead of throwing. A
     * result of 0 can therefore mean either no clusters or a failed lookup.
     */
    @Override
    public Integer getClusterCount() {
        try {
            return clusterService.getClusterCount();
        } catch (ClusterServiceException e) {
            alerter.error(e);
            return 0;
        }
    }

    /**
     * Refreshes the host through a new request. It returns the value of gr.reattach for the same
     * host, and any Exception is wrapped.
     */
    public EsxHost refresh(final EsxHost esxHost) throws VmwareDiscoveryServiceException {
        try {
            refreshEsxHostOperation.run(new RefreshEsxHostRequest(esxHost));
            return gr.reattach(esxHost);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * Resolves the task name key through Lang.get at queue time and queues the closure under
     * BasicAccountInfo.create(). The call does not wait for the task. Each caller's closure
     * handles its own errors, so failures inside the task never reach the method that queued it.
     */
    @SuppressWarnings("unchecked")
    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Builds one HostInfo per ESX host across all discovery items. The collection runs inside the
     * lambda given to gr.read. The response is created outside the lambda so the lambda can fill
     * it and the method can return it afterwards.
     */
    public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws VmwareDiscoveryServiceException {
        try {
            final CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
            gr.read(() -> {
                List<HostInfo> hostInfoList = new ArrayList<HostInfo>();

                List<VmwareDiscoveryItem> allDi = gr.getAll(VmwareDiscoveryItem.class);

                for (VmwareDiscoveryItem di : allDi) {
                    // Skips items whose creation is still pending, so they contribute no hosts.
                    if (di.getStateInfo().getChangeStatus().createIsPending()) {
                        continue;
                    }

                    // An item with a virtual center reports every host of that center. An item
                    // without one falls back to its datacenters. An item with neither keeps the
                    // empty list and adds nothing.
                    VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);

                    Collection<EsxHost> hosts = Collections.emptyList();
                    if (vc != null) {
                        hosts = esxHostService.getByVc(vc);
                    } else {
                        List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(di);
                        if (!datacenters.isEmpty()) {
                            // Only the first datacenter returned for the item is used; hosts under
                            // any later datacenters are not counted.
                            Datacenter dc = datacenters.get(0);
                            hosts = esxHostService.getByDatacenter(dc);
                        }
                    }

                    for (EsxHost host : hosts) {
                        HostInfo hostInfo = new HostInfo();
                        hostInfoList.add(hostInfo);
                        // The count returns a pair: the first value becomes the VM count and the
                        // second the template count. For example, a pair of (12, 3) gives vmCount
                        // 12 and vmTemplateCount 3.
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(host, false);
                        hostInfo.setVmCount(countResult.getOne());
                        hostInfo.setVmTemplateCount(countResult.getTwo());
                        // The host's hardware version is turned into a display string by
                        // VmwareUtils before it is stored.
                        String hwVersion = VmwareUtils.getVmwareVersionString(host.getHwVersion());
                        hostInfo.setHwVersion(hwVersion);
                        hostInfo.setSocketCount(host.getSocketCount());
                    }
                }
                // The list is set on the response only after every item and host has been
                // processed. If the lambda throws, the failure is wrapped below instead of
                // returning a partial list.
                response.setHostInfoList(hostInfoList);
            });
            return response;
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * No wrapping: whatever the power-state operation throws reaches the caller as thrown.
     */
    public void changeVmPowerState(final ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
        changeVmPowerStateOperation.run(request);
    }

    /**
     * Any Exception from the power-state refresh is wrapped in VmwareDiscoveryServiceException.
     */
    public void refreshVmPowerState(final VirtualMachine vm) throws VmwareDiscoveryServiceException {
        try {
            refreshVmPowerStateOperation.run(vm);
        } catch (Exception e) {
            throw new VmwareDiscoveryServiceException(e);
        }
    }

    /**
     * The snapshot action result and any exception pass through unchanged.
     */
    public DoVmSnapshotActionResponse doVmSnapshotAction(final DoVmSnapshotActionRequest request) throws VmwareDiscoveryServiceException {
        return snapshotOperation.run(request);
    }

    /**
     * Returns the operation's VM list directly, with no extra filtering or wrapping.
     */
    public List<VirtualMachine> getVirtualMachines(final GetVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        return getVirtualMachinesOperation.run(request);
    }

	/**
	 * Delegates to the VM service. Unlike most methods here it declares
	 * VirtualMachineServiceException, not VmwareDiscoveryServiceException.
	 */
	public VmMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws VirtualMachineServiceException {
		 return virtualMachineService.collectVmMetadata(vmMetadataRequest);
	}
   
}
