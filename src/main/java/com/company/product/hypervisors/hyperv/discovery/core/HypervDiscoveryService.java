/*
 * Exposes Hyper-V discovery work (creating, updating, refreshing and removing discovery items,
 * refreshing hosts, storage and virtual machines, accounting savepoints and VMs, power and
 * snapshot actions) by handing each call to an injected operation or service bean. Most methods
 * wrap failures in HypervDiscoveryServiceException, but some delegates pass exceptions through
 * untouched. Requests that report isAsync are queued on the TaskExecutorService; the queued
 * closure reports the outcome through the request's success or failure callback instead of
 * throwing. The class also answers configuration questions (discovery item, backup and replica
 * counts) for ConfigurationInfoIntegration.
 */
package com.company.product.hypervisors.hyperv.discovery.core;

import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervMetadata;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshHypervHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.dao.HypervDiscoveryDao;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountSavepointOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.AccountVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.ChangeVmPowerStateOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.CreatePathOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.DestroyVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.GetVirtualMachinesOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshHypervHostOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshStorageOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshVirtualMachineOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RefreshVmPowerStateOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.SnapshotOperation;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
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
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import intel.management.wsman.core.services.HypervHostService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class HypervDiscoveryService implements ConfigurationInfoIntegration {
	/**
	 * Resolver used to reattach refreshed entities and to run the read block that builds the
	 * support-information host list.
	 */
	@Autowired
	private GenericResolver                           gr;
	@Autowired
	private TaskExecutorService                       taskExecutorService;
	@Autowired
	private HostService                               hostService;
	@Autowired
	private RemoveDiscoveryItemOperation              removeDiscoveryItemOperation;
	@Autowired
	private RefreshStorageOperation                   refreshStorageOperation;
	@Autowired
	private RefreshDiscoveryItemOperation             refreshDiscoveryItemOperation;
	@Autowired
	private RefreshAllDiscoveryItemsOperation         refreshAllDiscoveryItemsOperation;
	@Autowired
	private RefreshVirtualMachineOperation            refreshVirtualMachineOperation;
	@Autowired
	private DestroyVirtualMachineOperation            destroyVirtualMachineOperation;
	@Autowired
	private ManageDiscoveryItemOperation              manageDiscoveryItemOperation;
	@Autowired
	private AccountVirtualMachineOperation            accountVirtualMachineOperation;
	@Autowired
	private AccountSavepointOperation                 accountSavepointOperation;
	@Autowired
	private VirtualMachineService                     virtualMachineService;
	@Autowired
	private BackupObjectService                       backupObjectService;
	@Autowired
	private JobService                                jobService;
	@Autowired
	private CreatePathOperation                       createPathOperation;
	@Autowired
	private RefreshHypervHostOperation                refreshHypervHostOperation;
	@Autowired
	private ChangeVmPowerStateOperation               changeVmPowerStateOperation;
	@Autowired
	private RefreshVmPowerStateOperation              refreshVmPowerStateOperation;
	@Autowired
	private SnapshotOperation                         snapshotOperation;
	@Autowired
	private GetVirtualMachinesOperation               getVirtualMachinesOperation;
	/**
	 * Read only by getDiscoveryItemCount, which both isConfigured and the configuration interface
	 * use.
	 */
	@Autowired
	private HypervDiscoveryDao                        hypervDiscoveryDao;

	@Override
	@Transactional(readOnly = true)
	public boolean isConfigured() {
		// Calling through this skips the proxy, so getDiscoveryItemCount's own annotation is not
		// applied here; this method's read-only transaction covers the query. One or more
		// discovery items makes the product count as configured; zero gives false.
		return this.getDiscoveryItemCount() > 0;
	}

	public HypervDiscoveryItem create(CreateHypervDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
		// Throwable is caught, so even Errors from the operation come back as
		// HypervDiscoveryServiceException.
		try {
			return manageDiscoveryItemOperation.create(request);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public HypervDiscoveryItem update(UpdateHypervDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.update(request);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public void rollback(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
		// The rollback runs first; if it throws, the tenant state change below is skipped and the
		// exception is wrapped.
		try {
			manageDiscoveryItemOperation.rollback(di);
			manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * No wrapping here, so exceptions from the remove operation reach the caller as thrown.
	 */
	public OperationCheckResponse canRemove(HypervDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		return removeDiscoveryItemOperation.canRun(di);
	}

	public void remove(HypervDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		removeDiscoveryItemOperation.run(di);
	}

	/**
	 * Unlike its neighbours, this call is not wrapped, and exceptions from the operation propagate
	 * as they are.
	 */
	public CreatePathResponse createPath(CreatePathRequest request) throws HypervDiscoveryServiceException {
		return createPathOperation.run(request);
	}

	public Storage refresh(Storage storage) throws HypervDiscoveryServiceException {
		// Only Exception is caught, so Errors from the storage refresh propagate unwrapped.
		try {
			return refreshStorageOperation.run(storage);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public void refresh(Collection<VirtualMachine> virtualMachines, StopListener stopListener) throws HypervDiscoveryServiceException {
		try {
			// The VMs and the stop listener are bundled into a single request, so one operation
			// run covers the whole collection.
			refreshVirtualMachineOperation.run(new RefreshVirtualMachinesRequest(virtualMachines, stopListener));
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public VirtualMachine refresh(VirtualMachine virtualMachine, StopListener stopListener) throws HypervDiscoveryServiceException {
		try {
			// After the operation runs, the VM is passed through gr.reattach and that result is
			// returned, so callers should use the return value rather than keep the argument.
			refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(virtualMachine, stopListener));
			return gr.reattach(virtualMachine);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public boolean exists(VirtualMachine virtualMachine) throws HypervDiscoveryServiceException {
		try {
			return virtualMachineService.exists(virtualMachine);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public boolean isRunning(VirtualMachine virtualMachine) throws HypervDiscoveryServiceException {
		try {
			return virtualMachineService.isRunning(virtualMachine);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	/**
	 * Not wrapped, so exceptions thrown by the operation reach the caller unchanged.
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws HypervDiscoveryServiceException {
		refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
	}

	public void accountSavepoints(final AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
		// In the async branch the outer try covers only the queueing. A failure inside the task
		// goes to request.failure and is never thrown to this caller. In the sync branch neither
		// success nor failure is called; errors are thrown wrapped instead.
		try {
			if (request.isAsync()) {
				// The key is resolved to a localized task name when the task is queued, not when
				// it runs.
				enqueue("hyperv.services.inventory.task.sp.create.name", (factory) -> {
					try {
						accountSavepointOperation.run(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				accountSavepointOperation.run(request);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public AccountVirtualMachineResponse accountVirtualMachine(final AccountVirtualMachineRequest request) throws HypervDiscoveryServiceException {
		// The same async and sync split as accountSavepoints, but only the sync branch produces a
		// response.
		try {
			if (request.isAsync()) {
				enqueue("hyperv.services.inventory.task.vm.create.name", (factory) -> {
					try {
						accountVirtualMachineOperation.run(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
				// The result of the queued run is not available yet, so async callers always
				// receive null and must rely on the request callbacks.
				return null;
			} else {
				return accountVirtualMachineOperation.run(request);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public void refresh(final RefreshDiscoveryItemRequest request) throws HypervDiscoveryServiceException {
		// Refreshes a single discovery item; a queued refresh reports back only through
		// request.success or request.failure.
		try {
			if (request.isAsync()) {
				enqueue("hyperv.services.inventory.task.discovery", (factory) -> {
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
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws HypervDiscoveryServiceException {
		// Refreshes every discovery item through the shared operation; the async path reports back
		// the same callback way as the single-item refresh.
		try {
			if (request.isAsync()) {
				enqueue("hyperv.services.inventory.task.discovery.all", (factory) -> {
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
			throw new HypervDiscoveryServiceException(t);
		}
	}

	public void destroyVirtualMachine(final DestroyVirtualMachineRequest request) throws HypervDiscoveryServiceException {
		// A queued destroy returns immediately, before the VM is removed; completion is known only
		// once request.success or request.failure is called.
		try {
			if (request.isAsync()) {
				enqueue("hyperv.services.inventory.task.vm.destroy", (factory) -> {
					try {
						destroyVirtualMachineOperation.run(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				destroyVirtualMachineOperation.run(request);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/*#################
	* CONFIG INTERFACE
	*/

	@Override
	public long getBackupCount() {
		// The checked exception from the backup service is rethrown as a RuntimeException, so this
		// method declares no checked exception.
		try {
			return backupObjectService.getCountByHvType(CommonConstants.HvType.HYPERV);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public long getDiscoveryItemCount() {
		// Answers from the DAO's discovered-item count; isConfigured compares this value with
		// zero.
		return this.hypervDiscoveryDao.getDiscoveredItemCount();
	}

	@Override
	public long getReplicaCount() {
		try {
			// Counts replication jobs of Hyper-V type whose target VID is not empty; checked
			// failures are rethrown unchecked as in getBackupCount.
			return jobService.getCountByJobTypeHvTypeAndNotEmptyTargetVid(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public HypervHost refresh(HypervHost hypervHost) throws HypervDiscoveryServiceException {
		try {
			// Same pattern as the VM refresh: run the operation, then return the reattached host
			// instead of the passed instance.
			refreshHypervHostOperation.run(new RefreshHypervHostRequest(hypervHost));
			return gr.reattach(hypervHost);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	// Queues the closure as a background task named by the localized key
	private void enqueue(String taskNameKey, TaskClosure closure) {
		// Every queued task gets the account info produced by BasicAccountInfo.create() at queue
		// time, along with the localized task name.
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

	/**
	 * Builds one HostInfo for each host of each discovery item whose creation is not pending, with
	 * VM count, Hyper-V version and socket count. All reads happen inside gr.read, and the
	 * finished list is set on the response before it is returned.
	 */
	public CollectSupportInformationForHostsResponse collectSupportInformationForHosts() throws HypervDiscoveryServiceException {
		try {
			CollectSupportInformationForHostsResponse response = new CollectSupportInformationForHostsResponse();
			// The response is filled inside the read callback; if the callback throws, the
			// exception is wrapped and no response is returned.
			gr.read(() -> {
				List<HostInfo> hostInfoList = new ArrayList<>();
				List<HypervDiscoveryItem> allDi = gr.getAll(HypervDiscoveryItem.class);
				for (HypervDiscoveryItem di : allDi) {
					// Discovery items still waiting to be created are skipped, so their hosts
					// never show up in the support information.
					if (di.getStateInfo().getChangeStatus().createIsPending()) {
						continue;
					}
					List<HypervHost> hosts = hostService.getByDiscoveryItem(di);
					for (HypervHost host : hosts) {
						HostInfo hostInfo = new HostInfo();
						// The HostInfo is added before its fields are set; the list holds the same
						// object, so the later setters still show up in the response.
						hostInfoList.add(hostInfo);
						int vmCount = virtualMachineService.countByHost(host);
						hostInfo.setVmCount(vmCount);
						// The host version string is turned into a Hyper-V version by
						// HypervHostService and stored as text; setHwVersion returns the HostInfo,
						// so the socket count is set on the same object.
						hostInfo.setHwVersion(String.valueOf(HypervHostService.getHypervVersion(host.getVersion())))
								.setSocketCount(host.getSocketCount());
					}
				}
				// The list is set only after every discovery item has been visited; an empty list
				// means no hosts were found, not that the read failed.
				response.setHostInfoList(hostInfoList);
			});
			return response;
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public void changeVmPowerState(ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
		// Exceptions from the power-state operation are not wrapped here.
		changeVmPowerStateOperation.run(request);
	}

	public void refreshVmPowerState(VirtualMachine vm) throws HypervDiscoveryServiceException {
		try {
			// Only Exception is wrapped; Errors propagate as thrown.
			refreshVmPowerStateOperation.run(vm);
		} catch (Exception e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	public DoVmSnapshotActionResponse doVmSnapshotAction(DoVmSnapshotActionRequest request) throws HypervDiscoveryServiceException {
		// Direct delegation; the response and any exception come straight from the snapshot
		// operation.
		return snapshotOperation.run(request);
	}

	public List<VirtualMachine> getVirtualMachines(GetVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
		// Direct delegation with no wrapping; the returned list comes from the operation as is.
		return getVirtualMachinesOperation.run(request);
	}

	public HypervMetadata collectVmMetadata(CreateSavepointMetadataRequest vmMetadataRequest) throws HypervDiscoveryServiceException {
		// Passed straight to the VM service, so its exceptions reach the caller unchanged.
		return virtualMachineService.collectVmMetadata(vmMetadataRequest);
	}
}
