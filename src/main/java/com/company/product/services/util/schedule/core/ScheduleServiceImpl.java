/*
 * Keeps one ScheduleHolder per tenant in a TenantLocal and hands it to the inherited scheduling
 * logic through the two getScheduleHolder overrides. When the master tenant is enabled, it loads
 * all schedules at startup and queues a silent watchdog that logs every tenant's schedules.
 * Disabling or removing a tenant drops only that tenant's cached holder. doNextRuns walks each
 * tenant and runs its due schedules against one shared timestamp. Cache removal and both tenant
 * walks run under LOCK, so a holder cannot be dropped while a walk is using it.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleServiceImpl extends AbstractScheduleService implements TenantLifecycleAware {
	@Autowired
	protected EventService eventService;
	@Autowired
	protected TaskExecutorService taskExecutorService;

	//tenant Identifier -> {
	//      uuid -> currentSchedule,
	//      schedule array for specified moment
	//   }
	private final TenantLocal<ScheduleHolder> schedules = new TenantLocal<ScheduleHolder>() {

		// A tenant's holder is built here, with a reference back to this service, the first time
		// it is requested.
		@Override
		protected ScheduleHolder initialValue() {
			return new ScheduleHolder(ScheduleServiceImpl.this);
		}
	};

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) { //for master tenant register watch dog
			if (request.isStartup()) {
				//load all schedules for master tenant
				initialize();
			}

			String watchdogTaskName = LangPlatformComponents.get("services.schedule.watchdog.task.name");
			// The watchdog fires every two hours and is silent; a new random UUID identifies the
			// schedule each time the tenant is enabled.
			Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName, ScheduleConstants.EveryType.HOUR, 2, null).beSilent();
			// It runs as the master system account, and its body only dumps schedule state.
			taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(), watchdogSchedule, taskParams -> runPeriodicWatchdog());
		}
	}

	@Override
	public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		removeAllTenantData(request.getTid());
	}

	@Override
	public void tenantRemove(TenantRemoveLifecycleRequest request) {
		removeAllTenantData(request.getTid());
	}

	/**
	 * Only the in-memory holder for tid is discarded; holding LOCK keeps it from vanishing in the
	 * middle of doNextRuns or the watchdog walk.
	 */
	private void removeAllTenantData(String tid) {
		synchronized (LOCK) {
			//just destroy all information from my cache
			schedules.remove(tid);
		}
	}

	@Override
	public void add(Schedule schedule, @N AccountInfo accountInfo, final ScheduleCallback callback) {
		// A null account is replaced with BasicAccountInfo.create(), so the superclass never
		// receives a null account.
		final AccountInfo targetAccount = accountInfo == null ? BasicAccountInfo.create() : accountInfo;

		super.add(schedule, targetAccount, callback);
	}

	public void doNextRuns() {
		synchronized (LOCK) {
			// The time is taken once before the walk, so every tenant is checked against the same
			// instant and later tenants don't see a later clock.
			DateTime now = DatetimeUtils.getCurrentDatetime();
			schedules.eachTenantNoException(new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					runSchedules(now);

					return null;
				}
			});
		}
	}

	@Override
	protected ScheduleHolder getScheduleHolder(String tid) {
		return  schedules.get(tid);
	}

	@Override
	protected ScheduleHolder getScheduleHolder() {
		// This form reads the holder for the tenant in the current context, while the tid overload
		// reads a named tenant.
		return this.schedules.get();
	}

	/**
	 * Builds a single text dump covering all tenants inside the lock, then logs it once after the
	 * lock is released.
	 */
	void runPeriodicWatchdog() {
		// A one-element array is used because the anonymous closure cannot reassign a captured
		// local variable.
		final String[] scheduleInfo = new String[1];
		scheduleInfo[0] = "";

		synchronized (LOCK) {
			schedules.eachTenantNoException(new RunAsClosure() {
				@Override
				public <T> T execute() {
					ScheduleHolder scheduleHolder = schedules.get();
					Map<String, ScheduleMetadata> uuidToSchedule = scheduleHolder.getUuidToSchedule();

					// Entries are ordered by schedule name; metadata without a schedule compares
					// as equal here and is skipped by the loop below.
					List<ScheduleMetadata> scheduleMetadataList = uuidToSchedule.keySet().stream()
								.map(uuidToSchedule::get)
								.sorted((o1, o2) -> {
									if (o1.getSchedule() == null || o2.getSchedule() == null) {
										return 0;
									}

									return (o1.getSchedule().getName()).compareTo(o2.getSchedule().getName());
								})
								.collect(Collectors.toList());

					String scheduleText = "";
					for (ScheduleMetadata schedule : scheduleMetadataList) {
						if (schedule.getSchedule() != null) {
							// Each line shows the schedule's name, its next run time, its run
							// count and its skip count.
							scheduleText += LangPlatformComponents.get("services.schedule.dump.schedule", schedule.getSchedule().getName(),
										schedule.getNextRunTz(), schedule.getRunCount(), schedule.getSkipCount());
						}
					}

					// The tenant id comes from the context the walk sets, so each tenant's section
					// of the dump is labelled with its own id.
					String tid = MultitenancyInfoService.getTenantIdentifier();
					scheduleInfo[0] += LangPlatformComponents.get("services.schedule.dump.tenant", tid, scheduleText);

					return null;
				}
			});
		}

		alerter.info(LangPlatformComponents.get("services.schedule.dump.line", scheduleInfo[0]));
	}
}
