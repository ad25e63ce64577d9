package com.company.product.hypervisors.physical.discovery.core;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.dao.PhysicalDiscoveryDao;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.operations.ManageDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshAllDiscoveryItemsOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RefreshPhysicalMachineOperation;
import com.company.product.hypervisors.physical.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Physical discovery service that allows you to add & refresh physical machines.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PhysicalDiscoveryService implements ConfigurationInfoIntegration {

	// Fields.

	/**
	 * {@link Alerter} for physical discovering
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private ManageDiscoveryItemOperation manageDiscoveryItemOperation;

	@Autowired
	private RefreshDiscoveryItemOperation refreshDiscoveryItemOperation;

	@Autowired
	private RefreshAllDiscoveryItemsOperation refreshAllDiscoveryItemsOperation;

	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	@Autowired
	private BackupObjectService backupObjectService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private RefreshPhysicalMachineOperation refreshPhysicalMachineOperation;

	@Autowired
	private PhysicalMachineService physicalMachineService;

	@Autowired
	private PhysicalDiscoveryDao physicalDiscoveryDao;

	@Autowired
	private PhysicalDiscoveryItemService physicalDiscoveryItemService;


	// Methods.

	/**
	 * Persists given physical discovery item.
	 *
	 * @param request Source {@link CreatePhysicalDiscoveryItemRequest}.
	 * @return Newly persisted {@link PhysicalDiscoveryItem}.
	 * @throws PhysicalDiscoveryServiceException In the case of any error.
	 */
	public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.create(request);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryServiceException(t);
		}
	}

	/**
	 * Updates physical discovery item in storage.
	 *
	 * @param request Source {@link UpdatePhysicalDiscoveryItemRequest}.
	 * @return Modified physical discovery item.
	 * @throws PhysicalDiscoveryServiceException
	 */
	public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
		try {
			return manageDiscoveryItemOperation.update(request);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryServiceException(t);
		}
	}

	/**
	 * Performs discovery request.
	 *
	 * @param request Source {@link RefreshDiscoveryItemRequest}.
	 * @throws PhysicalDiscoveryServiceException
	 */
	public void refresh(final RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {
		try {
			if (request.isAsync()) {
				// In async mode, success and failure are reported only through the request
				// callbacks. The outer catch sees only failures to enqueue the task.
				this.enqueue("physical.services.inventory.task.discovery", taskClosureFactory -> {
					try {
						refreshDiscoveryItemOperation.run(request);
						// Called only when run returned without throwing.
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				// In sync mode, the request callbacks are not invoked; errors propagate, wrapped
				// by the outer catch.
				refreshDiscoveryItemOperation.run(request);
			}
		} catch (Throwable t) {
			// Every Throwable, Errors included, is wrapped, so callers see only
			// PhysicalDiscoveryServiceException.
			throw new PhysicalDiscoveryServiceException(t);
		}
	}

	/**
	 * Rolls back the given discovery item and changes the state of the related discovery items in its tenant.
	 *
	 * @param di Discovery item to roll back.
	 * @throws PhysicalDiscoveryServiceException
	 */
	public void rollback(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
		try {
			manageDiscoveryItemOperation.rollback(di);
			// Runs only after the rollback has succeeded, and it uses the same item to select the
			// tenant's related items.
			manageDiscoveryItemOperation.changeStateForDIsInTenant(di, false, false, null);
		} catch (Throwable t) {
			throw new PhysicalDiscoveryServiceException(t);
		}
	}

	/**
	 * Performs refresh all request.
	 *
	 * @param request Source {@link RefreshAllDiscoveryItemsRequest}
	 * @throws PhysicalDiscoveryServiceException
	 */
	public void refreshAll(final RefreshAllDiscoveryItemsRequest request) throws PhysicalDiscoveryServiceException {
		try {
			if (request.isAsync()) {
				// Same split as refresh: the async outcome goes to the request callbacks, and the
				// sync outcome goes to the caller.
				this.enqueue("physical.services.inventory.task.discovery.all", taskClosureFactory -> {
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
			throw new PhysicalDiscoveryServiceException(t);
		}
	}

	/**
	 * Checks if given discovery item can be removed.
	 *
	 * @param discoveryItem Source {@link DiscoveryItem}.
	 * @return Resulting {@link OperationCheckResponse} with information for removing discovery item.
	 */
	public OperationCheckResponse canRemove(DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
		// Unlike the credential overload, exceptions here propagate unwrapped.
		return removeDiscoveryItemOperation.canRun(discoveryItem);
	}

	/**
	 * Checks if given credential can be removed, i.e. no discovery item uses it.
	 */
	public OperationCheckResponse canRemove(Credential credential) throws HypervisorDiscoveryServiceException {
		try {
			List<PhysicalDiscoveryItem> blockedDis = physicalDiscoveryItemService.getByCredentialVid(InventoryTypeService.toVid(credential));
			// The blocking items are returned with the response. Removal is allowed only when no
			// discovery item references the credential's VID.
			return new OperationCheckResponse(blockedDis, null, blockedDis.isEmpty());
		} catch (Throwable t) {
			throw new HypervisorDiscoveryServiceException(t);
		}
	}

	/**
	 * Removes given (yet persisted) discovery item.
	 *
	 * @param di Discovery item to be removed.
	 * @throws HypervisorDiscoveryServiceException
	 */
	public void remove(PhysicalDiscoveryItem di) throws HypervisorDiscoveryServiceException {
		// Exceptions from the operation propagate unwrapped.
		removeDiscoveryItemOperation.run(di);
	}

	private void enqueue(String taskNameKey, TaskClosure closure) {
		// Resolves the localized task name and queues the closure under BasicAccountInfo.create().
		this.taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

	//
	// Methods: ConfigurationInfoIntegration.
	//

	@Override
	@Transactional(readOnly = true)
	public boolean isConfigured() {
		// The service counts as configured as soon as one discovered item exists, for example a
		// count of 1 gives true.
		return getDiscoveryItemCount() > 0;
	}

	@Override
	public long getBackupCount() {
		try {
			return backupObjectService.getCountByHvType(CommonConstants.HvType.PHYSICAL);
		} catch (Exception e) {
			// This method declares no checked exceptions, so failures surface unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public long getDiscoveryItemCount() {
		return physicalDiscoveryDao.getDiscoveredItemCount();
	}

	@Override
	public long getReplicaCount() {
		// Always zero: physical machines report no replicas here.
		return 0;
	}

	/**
	 * Refreshes orphaned discovery items.
	 *
	 * @param reason Additional modification reason - {@link MultitenancyConstants.STATE_CHANGE_REASON}.
	 * @throws PhysicalDiscoveryServiceException
	 */
	public void refreshOrphanedDiscoveryItems(MultitenancyConstants.STATE_CHANGE_REASON reason) throws PhysicalDiscoveryServiceException {
		// Exceptions pass through without extra wrapping.
		refreshAllDiscoveryItemsOperation.refreshOrphanedDiscoveryItems(reason);
	}

	/**
	 * Refreshes the given physical machine.
	 *
	 * @param pm The Physical machine to refresh
	 * @return The refreshed {@link PhysicalMachine}
	 * @throws PhysicalDiscoveryServiceException on errors
	 */
	public PhysicalMachine refresh(PhysicalMachine pm) throws PhysicalDiscoveryServiceException {
		try {
			refreshPhysicalMachineOperation.run(new RefreshPhysicalMachineRequest(pm));
			// Returns the reattached instance, not pm itself, so callers should use the returned
			// object after the refresh.
			return gr.reattach(pm);
		} catch (Exception ex) {
			throw new PhysicalDiscoveryServiceException(ex);
		}
	}

	/**
	 * Retrieves the total number of discovered physical machine
	 *
	 * @return The total number of discovered {@link PhysicalMachine}
	 * @throws PhysicalDiscoveryServiceException on errors
	 */
	public int getTotalNumberOfDiscoveredPhysicalMachines() throws PhysicalDiscoveryServiceException {
		try {
			return physicalMachineService.getDiscoveredPhysicalMachineCount();
		} catch (Exception ex) {
			throw new PhysicalDiscoveryServiceException(ex);
		}
	}

	/**
	 * Retrieves the volume/share folders
	 *
	 * @param sourceVid The VID of the discovery item or physical machine of which to load the folders
	 * @param parentPath The parent folder inside which to be queried.
	 * @return The folders
	 * @throws PhysicalDiscoveryServiceException on any error
	 */
	public FileLevelResponseDto getFolders(String sourceVid, String parentPath) throws PhysicalDiscoveryServiceException {
		try {
			String typeName;
			try {
				// Accepts the VID of either a discovery item or a physical machine. A VID that
				// fails to parse, or yields null, leaves typeName null.
				Pair<String, Long> typeInfo = InventoryTypeService.fromVid(sourceVid);
				typeName = typeInfo == null ? null : typeInfo.getOne();
			} catch (RuntimeException ex) {
				// A parse failure is not reported here; it falls through to the invalid-type error
				// below.
				typeName = null;
			}

			PhysicalMachine pm;
			PhysicalDiscoveryItem di;
			// equals is called on the constant, so a null typeName matches neither branch.
			if (PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeName().equals(typeName)) {
				di = (PhysicalDiscoveryItem) InventoryUtils.get(gr, sourceVid);
				pm = di == null ? null : physicalMachineService.getByDi(di);
			} else if (PhysicalConstants.TYPE.PM.getTypeName().equals(typeName)) {
				pm = (PhysicalMachine) InventoryUtils.get(gr, sourceVid);
				// From a machine VID, the discovery item is reached through the machine and
				// reattached.
				di = pm == null ? null : gr.reattach(pm.getDiscoveryItem());
			} else {
				throw new PhysicalDiscoveryServiceException(Lang.get("common.error.invalid.type"));
			}

			// Both the machine and its discovery item must resolve; a missing one gives the "no
			// machine" error naming the VID.
			if (pm == null || di == null) {
				throw new PhysicalDiscoveryServiceException(Lang.get("physical.services.discovery.browse.no.machine", sourceVid));
			}

			return physicalMachineService.getFolders(pm, di, parentPath);
		} catch (PhysicalDiscoveryServiceException ex) {
			throw ex;
		} catch (Throwable t) {
			throw new PhysicalDiscoveryServiceException(t);
		}
	}
}
