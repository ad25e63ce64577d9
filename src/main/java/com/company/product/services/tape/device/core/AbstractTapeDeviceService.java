package com.company.product.services.tape.device.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the services of tape devices (libraries and standalone drives): the collaborators they
 * share, locking of a device, the state kept once a device is attached, and the rules for
 * detaching and re-attaching devices with their tenant.
 */
public abstract class AbstractTapeDeviceService {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;

	@Autowired
	@Lazy
	protected TapeCartridgeService tapeCartridgeService;

	@Autowired
	@Lazy
	protected JobService jobService;

	@Autowired
	protected OperationService operationService;

	@Autowired
	protected TaskExecutorService taskExecutorService;

	@Autowired
	protected LockService lockService;

	// ==========================================================================================
	// Tenant lifecycle: a device service overrides the steps it takes part in.
	// ==========================================================================================

	public void processOnTenantDisable(TenantLifecycleRequest request) throws Exception {
	}

	public void processOnTenantAfterDisable(TenantLifecycleRequest request) throws Exception {
	}

	public void processOnTenantRemove(TenantRemoveLifecycleRequest request) throws Exception {
	}

	public void processOnTenantAfterRemove(TenantRemoveLifecycleRequest request) throws Exception {
	}

	/**
	 * The detach reason recorded when devices are detached because the tenant changes state.
	 */
	protected StateInfo.DETACH_REASON getDetachReason(MultitenancyConstants.STATE_CHANGE_REASON reason) {
		if (reason == null) {
			return StateInfo.DETACH_REASON.AUTO;
		}
		switch (reason) {
			case MANUAL:
				return StateInfo.DETACH_REASON.TENANT_DISABLE;
			case IMPORT:
				return StateInfo.DETACH_REASON.EXPORT_SYSTEM;
			case SWITCH:
				return StateInfo.DETACH_REASON.SWITCH_DATABASE;
			case MAINTENANCE:
				return StateInfo.DETACH_REASON.ENTER_MAINTENANCE;
			default:
				return StateInfo.DETACH_REASON.AUTO;
		}
	}

	/**
	 * Whether the device takes part when its tenant is enabled again: an attached device is
	 * checked for a refresh; a detached one only when the system detached it (never when the user
	 * did), for this reason of the state change or automatically.
	 */
	protected boolean canReattach(TapeDevice device, MultitenancyConstants.STATE_CHANGE_REASON reason) {
		StateInfo stateInfo = device.getStateInfo();
		if (stateInfo == null) {
			return false;
		}
		if (Boolean.TRUE.equals(stateInfo.getAttached())) {
			return true;
		}
		StateInfo.DETACH_REASON detachReason = stateInfo.getDetachReason();
		if (detachReason == null || StateInfo.DETACH_REASON.USER == detachReason) {
			return false;
		}
		return detachReason == getDetachReason(reason)
				|| detachReason == StateInfo.DETACH_REASON.AUTO
				|| detachReason == StateInfo.DETACH_REASON.TENANT_DISABLE;
	}

	// ==========================================================================================

	/**
	 * Saves the device once it is attached with its current values: attached, no pending change,
	 * OK and no longer updating (as a refresh leaves it), updated now.
	 */
	protected <T extends TapeDevice> T updateAttachedTapeDevice(T device) {
		T local = gr.reattach(device);
		local.getStateInfo()
				.setState(Stateful.STATE.OK)
				.setStatus(StateInfo.STATUS.NONE)
				.setProgress(0)
				.setAlert(null)
				.setAttached(true)
				.setDetachReason(null)
				.setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
		local.setUpdated(DatetimeUtils.getCurrentDatetime());
		local = gr.saveAndFlush(local);
		alerter.l7info(Options.prefixedBy(local), "services.tape.device.attached.updated", local.toShortString());
		return local;
	}

	/**
	 * Shows the alert on the device until its state is OK again.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	public void attachAlert(TapeDevice device, Alert alert) {
		TapeDevice local = gr.reattach(device);
		local.getStateInfo().setAlert(alert);
		if (local.getStateInfo().getState() == null) {
			local.getStateInfo().setState(Stateful.STATE.ERROR);
		}
		gr.saveAndFlush(local.getStateInfo());
	}

	/**
	 * Removes the cartridges recorded for the device (those holding backups go offline).
	 */
	protected void removeCartridges(TapeDevice device) throws Exception {
		tapeCartridgeService.removeCartridges(device);
	}

	public LockContainer lockExclusiveDevice(TapeDevice device, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
		return lockService.lock(Collections.singletonList(LockRequest.exclusive(device, lockOwner, false, lockReason)), null);
	}

	public LockContainer lockSharedDevice(TapeDevice device, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
		return lockService.lock(Collections.singletonList(LockRequest.shared(device, lockOwner, false, lockReason)), null);
	}
}
