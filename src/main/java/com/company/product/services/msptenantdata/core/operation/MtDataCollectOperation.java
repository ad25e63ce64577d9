/*
 * Schedules a periodic collection cycle that walks the sorted collectable tenants and queues one
 * collection task per tenant. A semaphore sized from settings caps how many tasks run at once, and
 * a ten-minute deadline bounds the whole cycle. The active cycle is kept in an AtomicReference:
 * starting a new cycle cancels the previous one, and the stop paths cancel it and stop each tenant
 * still in flight. Each tenant task re-reads the tenant and skips it if it is already locked for
 * data collection or already has an operation. Otherwise it takes a shared lock, registers an
 * operation, runs the TenantDataCollectOperation bean, and releases both in finally.
 * preparePriorityQueue queues an immediate collection for a tenant that has no recorded last
 * update.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationRequest;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.SpringThreadSafeBeanFactory;
import com.company.product.utils.SystemUtils;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MtDataCollectOperation {

	/**
	 * Id given to the periodic schedule; stop(reason) passes it to removeTask to end the schedule.
	 */
	private static final String SCHEDULE_UUID = "mt-data-collect-schedule";
	/**
	 * One budget for the whole cycle, covering both the permit waits while dispatching and the
	 * final wait for dispatched tasks.
	 */
	private static final long CYCLE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

	@Autowired
	protected SpringThreadSafeBeanFactory beanFactory;
	@Autowired
	protected GenericResolver gr;
	@Autowired
	@Qualifier("AlerterMtDataCollect")
	private Alerter alerter;
	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;
	@Autowired
	private LicensingService licensingService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private TaskExecutorService taskExecutorService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected LockService lockService;
    @Autowired
    private TenantStatisticService tenantStatisticService;
    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * The cycle now running, or null between cycles. It is read by the scheduled run, by priority
     * tasks and by both stop methods.
     */
    private final AtomicReference<CollectCycle> currentCycle = new AtomicReference<>();

	public void run() {
		try {
			// The setting must parse as an int number of minutes; a bad value throws here, the
			// catch below logs it, and no schedule is queued.
			String everyMinutesStr = settingsService.getValue("services.mt.data.collect.every.minutes.config");
			int everyMinutes = Integer.parseInt(everyMinutesStr);
			String scheduleName = Lang.get("services.mt.data.collect.schedule.task.name");
			
			Schedule schedule = Schedule.createPeriodical(
					SCHEDULE_UUID, 
					scheduleName, 
					ScheduleConstants.EveryType.MINUTE, 
					everyMinutes, 
					null)
					.beSilent();
			
			// Each scheduled tick runs runCollectCycle under the master system account.
			this.taskExecutorService.queueUnique(
					scheduleName,
					BasicAccountInfo.createMasterSystem(), 
					schedule, 
					(TaskClosure) factory -> this.runCollectCycle());
			
			this.alerter.l7info("services.mt.data.collect.owner", 
					System.identityHashCode(this),
					System.identityHashCode(this.taskExecutorService), 
					SCHEDULE_UUID);
			this.alerter.l7info("services.mt.data.collect.initial", 
					everyMinutesStr, 
					ScheduleConstants.EveryType.MINUTE, 
					SCHEDULE_UUID, 
					scheduleName);
		} catch (Throwable t) {
			// Failures are only logged together with system info, so run itself does not throw.
			this.alerter.l7info("services.mt.data.collect.failed", 
					Utils.getDescription(t), 
					SystemUtils.getSystemInfo("userdata"));
		}
	}

	/**
	 * Queues a tenant only if it exists and has no recorded last update. The task bypasses the
	 * semaphore, so it does not count toward the thread cap.
	 */
	public void preparePriorityQueue(String tid) {
		try {
			if (this.tenantStatisticService.getLastDataUpdated(tid) != null) {
				return;
			}
			
			Tenant tenant = this.tenantService.getTenantByUuid(tid);
			if (tenant == null) {
				return;
			}		
			
			boolean isDebugMode = this.mtDataCollectService.isEnabledDebugMode(tid);
			// The last update is null here because none exists yet; collectTenant rebuilds the
			// info with fresh values anyway.
			TenantDataCollectInfo info = TenantDataCollectInfo.create(tenant, null, isDebugMode);
			// The cycle is read when the task runs, not when it is queued. If it is null then, the
			// task skips cancellation checks and in-flight tracking.
			this.taskExecutorService.queue(
					Lang.get("services.mt.tenant.data.collect.task", info.getUuid(), info.getName(), info.getUuid()),
					BasicAccountInfo.createMasterSystem(),
					factory -> this.collectTenant(info, this.currentCycle.get()));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Dispatches one task per tenant under the permit cap, then waits for all of them to finish,
	 * or aborts when the deadline passes.
	 */
	private void runCollectCycle() {
		if (this.isLicenseExpired()) {
			return;
		}

		DateTime startTime = DateTime.now();
		CollectCycle cycle = new CollectCycle();
		// Cancelling the replaced cycle stops it from dispatching more tenants, and its queued
		// tasks return early when they start.
		CollectCycle previous = this.currentCycle.getAndSet(cycle);
		if (previous != null) {
			previous.cancel();
		}

		int dispatched = 0;
		try {
			int maxThread = this.settingsService.getIntegerValue(
					"services.mt.data.collect.max.thread.config", 10);
			// Each permit stands for one tenant task in flight. With the default of 10, the 11th
			// tenant waits until a task finishes or the deadline passes.
			Semaphore permits = new Semaphore(maxThread);
			long deadline = System.currentTimeMillis() + CYCLE_TIMEOUT_MS;

			Set<TenantDataCollectInfo> tenants = this.mtDataCollectService.getSortedTenantDataCollectable();
			for (TenantDataCollectInfo tenant : tenants) {
				if (cycle.isCancelled()) {
					break;
				}

				// The remaining time is recomputed for each tenant, so every permit wait shares
				// one deadline. Once it runs out, the cycle is aborted and the rest of the tenants
				// are never queued.
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0 || !permits.tryAcquire(wait, TimeUnit.MILLISECONDS)) {
					this.abortOnTimeout(startTime, cycle);
					return;
				}

				// Re-check after a potentially long permit wait so no new tenant is queued once the cycle
				// has been cancelled.
				if (cycle.isCancelled()) {
					permits.release();
					break;
				}

				try {
					// The task releases its permit in finally, whether collectTenant returns
					// early, completes or throws.
					this.taskExecutorService.queue(
							Lang.get("services.mt.tenant.data.collect.task", tenant.getUuid(), tenant.getName(), tenant.getUuid()),
							BasicAccountInfo.createSystem(),
							factory -> {
								try {
									collectTenant(tenant, cycle);
								} finally {
									permits.release();
								}
							});
					dispatched++;
				} catch (Throwable submitFailure) {
					// Queueing failed, so the task will never release this permit; it is returned
					// here. Dispatching then stops, but the final wait below still runs.
					permits.release();
					this.alerter.l7warn("services.mt.data.collect.cycle.submit.failed",
							tenant.getUuid(), Utils.getDescription(submitFailure));
					break;
				}
			}

			// Cycle is complete only when every in-flight tenant handler releases its permit.
			long remaining = deadline - System.currentTimeMillis();
			// Taking all maxThread permits succeeds only once no task holds one. They are released
			// at once so the semaphore stays full. On timeout, the cycle is aborted and in-flight
			// tenants are stopped.
			if (remaining > 0 && permits.tryAcquire(maxThread, remaining, TimeUnit.MILLISECONDS)) {
				permits.release(maxThread);
				this.alerter.l7info("services.mt.data.collect.cycle.finished",
						dispatched, cycle.isCancelled(), RenderingUtils.prettySeconds(startTime, DateTime.now()));
			} else {
				this.abortOnTimeout(startTime, cycle);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before aborting, so code further up still sees the
			// interrupt.
			Thread.currentThread().interrupt();
			this.abortCycle(cycle);
		} catch (Throwable t) {
			this.alerter.l7info("services.mt.data.collect.failed",
					Utils.getDescription(t),
					SystemUtils.getSystemInfo("userdata"));
			this.abortCycle(cycle);
		} finally {
			// Clears the reference only while it still holds this cycle, so a newer cycle that
			// replaced it is left in place.
			this.currentCycle.compareAndSet(cycle, null);
		}
	}

	private void abortOnTimeout(DateTime startTime, CollectCycle cycle) {
		this.logCycleTimeout(startTime, cycle);
		this.abortCycle(cycle);
	}

	/**
	 * Cancels first so that queued tasks return early, then stops each tenant still in flight. The
	 * set is concurrent, so tasks may add or remove ids during the loop.
	 */
	private void abortCycle(CollectCycle cycle) {
		cycle.cancel();
		String reason = Lang.get("services.mt.data.collect.cycle.aborted.reason");
		for (String tid : cycle.inFlightTids) {
			this.stop(tid, reason);
		}
	}

	private void logCycleTimeout(DateTime startTime, CollectCycle cycle) {
		this.alerter.l7warn("services.mt.data.collect.cycle.timeout",
				RenderingUtils.prettySeconds(startTime, DateTime.now()),
				cycle.inFlightTids.size(),
				CollectionUtils.toString(cycle.inFlightTids));
	}
	
	private void collectTenant(TenantDataCollectInfo tenantInfo, CollectCycle cycle) {
		// A queued task from a cancelled cycle returns before it touches the tenant.
		if (cycle != null && cycle.isCancelled()) {
			return;
		}
		// Re-reads the tenant and rebuilds the info with the current last-update time and debug
		// flag, so data captured when the task was queued is not used.
		Tenant tenant = this.gr.get(Tenant.class, tenantInfo.getId());
		try {
			boolean isDebugMode = this.mtDataCollectService.isEnabledDebugMode(tenant.getUuid());
			tenantInfo = TenantDataCollectInfo.create(tenant, 
					this.tenantStatisticService.getLastDataUpdated(tenant.getUuid()), isDebugMode);
		} catch (Throwable t) {
			alerter.error(t);
			return;
		}

		String tid = tenant.getUuid();
		if (cycle != null) {
			// The tenant is tracked before any lock is taken, so an abort can stop it. The finally
			// removes it on every exit after this point.
			cycle.inFlightTids.add(tid);
		}
		LockResult lockResult = null;
		Operation operation = null;
		try {
			if (cycle != null && cycle.isCancelled()) {
				return;
			}
			// Only a lock held for this same reason means a collection is already running; locks
			// held for other reasons do not block this run.
			LockResult checkLockedResult = this.lockService.getLockedResult(tenant);
			if (checkLockedResult != null 
					&& checkLockedResult.getLockReason() == LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION) {
				this.alerter.info(
						Options.prefixedBy(tenant), 
						MessageFormat.format("The tenant has been locked \"{0}\" already", checkLockedResult.getLockReason()));
				return; // Running another operation to collect data in parallel is not allowed.
			}
			
			Operation checkOperation = this.operationService.getUnique(tenantInfo.getVid());
			if (checkOperation != null) {
				this.alerter.l7info(
						Options.prefixedBy(tenant), 
						MessageFormat.format("An operation name {0} is registered", checkOperation.getName()), 
						new Object[] {});
				
				return; // There is already an existing operation
			}
			
			// lockResult and operation are assigned only after their step succeeds, so the finally
			// undoes exactly what was taken.
			lockResult = this.lockService.lock(
					LockRequest.shared(
							tenant, 
							LockOwner.create(
								Lang.get("services.mt.data.collect.lock")), 
								LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION));
			operation = 
					new Operation(
							Lang.get("services.mt.tenant.data.collect.operation", 
								tenantInfo.getId(), tenantInfo.getName(), tenantInfo.getUuid()), 
							ProgressListener.create(0, 100, progress -> new RunAsClosure() {
									@Override
									public <T> T execute() {
										return null;
									}
								}.runAsSystemNoException(BasicAccountInfo.createSystem().getTenantIdentifier())));

			// Registered under the tenant's vid, the key checked above; stop(tid, reason) fetches
			// an operation by InventoryTypeService.toVid(tenant) and stops it.
			this.operationService.registerUnique(tenantInfo.getVid(), operation);
			// Last cancellation check. After it, the collection runs to the end unless stop
			// reaches the registered operation.
			if (cycle != null && cycle.isCancelled()) {
				return;
			}
			TenantDataCollectOperation tenantDataCollectOperation = 
					(TenantDataCollectOperation) beanFactory.getBean(TenantDataCollectOperation.class.getSimpleName());
			tenantDataCollectOperation.run(TenantDataCollectOperationRequest.create(tenantInfo, operation));
		} catch (Throwable t) {
			this.alerter.error(t);
			this.alerter.l7info("services.mt.tenant.data.collect.init.failed",
					tenantInfo.getVid(),
					Utils.getDescription(t));
		} finally {
			if (cycle != null) {
				// Removing the id first means a concurrent abort no longer tries to stop this
				// tenant while it is being released.
				cycle.inFlightTids.remove(tid);
			}
			if (lockResult != null) {
				this.lockService.unlock(lockResult);
				if (tenantInfo.isEnabledDebugMode()) {
					this.alerter.info(Options.prefixedBy(tenant), "Unlock tenant.");
				}
			}
			if (operation != null) {
				boolean removed = this.operationService.unregister(operation);
				if (tenantInfo.isEnabledDebugMode()) {
					this.alerter.info(Options.prefixedBy(tenant), 
							MessageFormat.format("Remove operation. Result={0}", removed));
				}
			}
		}
	}

	private boolean isLicenseExpired() {
		// Skips the cycle only when the license has expired and the grace period has also ended.
		// It then calls stop(reason), which also removes the periodic schedule.
		if (this.licensingService.isExpiredLicense() && this.licensingService.isGracePeriodModeEnded()) {
			this.alerter.l7info("services.mt.data.collect.skipped.by.grace.period");
			this.stop(Lang.get("services.mt.data.collect.skipped.by.grace.period"));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancels the current cycle, stops each in-flight tenant, then removes the periodic task as
	 * master. Failures are logged, not thrown.
	 */
	public void stop(String reason) {
		try {
			this.alerter.l7info("services.mt.data.collect.stop.all", reason);
			CollectCycle cycle = this.currentCycle.get();
			if (cycle != null) {
				cycle.cancel();
				for (String tid : cycle.inFlightTids) {
					this.stop(tid, reason);
				}
			}
			new RunAsClosureNoReturn() {
				@Override
				public void execute() {
					taskExecutorService.removeTask(SCHEDULE_UUID);
				}
			}.runAsMasterNoException();		
		} catch (Throwable t) {
			this.alerter.l7info("services.mt.data.collect.stop.all.failed");
			this.alerter.error(t);
		}
	}
	
	/**
	 * Stops any registered operation for the tenant and clears its collection lock through
	 * MtDataCollectService. An unknown tenant id is only logged.
	 */
	public void stop(String tid, String reason) {
		try {
			this.alerter.l7info("services.mt.data.collect.stop.tid", tid, reason);
			Tenant tenant = this.tenantService.getTenantByUuid(tid);
			if (tenant != null) {
				Operation operation = this.operationService.getUnique(InventoryTypeService.toVid(tenant));
				if (operation != null) {				
					operation.stop(reason);				
				}
				this.mtDataCollectService.clearTenantDataCollectLock(tenant.getId());
			}
		} catch (Throwable t) {
			this.alerter.l7info("services.mt.data.collect.stop.tid.failed", tid, reason, Utils.getDescription(t));
		}
	}

	/**
	 * State for one cycle: a cancellation flag read by the dispatch loop and by the tasks, and the
	 * ids of tenants whose collection has passed the early checks but has not ended yet.
	 */
	private static final class CollectCycle {

		private final AtomicBoolean cancelled = new AtomicBoolean(false);
		private final Set<String> inFlightTids = ConcurrentHashMap.newKeySet();

		private boolean isCancelled() {
			return this.cancelled.get();
		}

		private void cancel() {
			this.cancelled.set(true);
		}
	}
}
