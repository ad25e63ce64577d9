/*
 * Sets up recurring savepoint cleanup for each tenant and forwards upgrade and system time events
 * to the savepoint service. When a normal tenant is enabled, it queues two silent periodical tasks
 * under that tenant's system account: expired savepoint removal every 45 minutes and non-destroyed
 * savepoint removal every 60 minutes. Both tasks use the resolved system timezone. Event handlers
 * react to an auto-update finishing, a system time change, and acceptance of that change.
 */
package com.company.product.services.savepoint.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.savepoint.core.operations.KillNonDestroyedSavepointsOperation;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SavepointEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private KillExpiredSavepointService killExpiredSavepointService;

    @Autowired
    private KillNonDestroyedSavepointsOperation killNonDestroyedSavepointsOperation;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

	/**
	 * Periods, in minutes, of the two removal schedules queued for each tenant.
	 */
	private static final int AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 45;
	private static final int AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES = 60;

	@PostConstruct
	private void init() {
		// Hands this bean to the alerter's listener registration after injection; nothing in this
		// class calls the private @EventListener methods below.
		alerter.addListenersForInstance(this);
	}

	@Override
	public void tenantAfterEnable(final TenantLifecycleRequest request) {
		// Other tenant kinds get no removal schedules. For normal tenants, both tasks are queued
		// while running as that tenant's system identity.
		if (request.isNormalTenant()) {
			new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					scheduleRemovalExpiredSavepoints(request.getTid());
					scheduleRemovalNonDestroyedSavepoints(request.getTid());
					return null;
				}
			}.runAsSystemNoException(request.getTid());
		}
	}

	private void scheduleRemovalExpiredSavepoints(String tid) {
		// The expired-removal schedule name takes the tenant id as a message argument, while the
		// non-destroyed schedule name is built without it.
		String scheduleName = Lang.get("services.savepoint.removal.expired.savepoints.schedule.name", tid);
		String defaultTimezone = resolveTimezone();
		// Each run calls killExpiredSavepoints, so the disable setting and the time-change state
		// are checked on every run, not once here.
		taskExecutorService.queueUnique(scheduleName, BasicAccountInfo.createSystem(tid),
				Schedule.createPeriodical(scheduleName, ScheduleConstants.EveryType.MINUTE, AUTOMATIC_EXPIRED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES).setTimezone(defaultTimezone).beSilent(),
				(TaskClosure) factory -> killExpiredSavepointService.killExpiredSavepoints()
				                                    );
	}

	private void scheduleRemovalNonDestroyedSavepoints(String tid) {
		String scheduleName = Lang.get("services.savepoint.removal.nondestroyed.savepoints.schedule.name");
		String defaultTimezone = resolveTimezone();
		taskExecutorService.queueUnique(scheduleName, BasicAccountInfo.createSystem(tid),
				Schedule.createPeriodical(scheduleName, ScheduleConstants.EveryType.MINUTE, AUTOMATIC_NON_DESTROYED_SAVEPOINT_REMOVAL_RATE_IN_MINUTES).setTimezone(defaultTimezone).beSilent(),
				(TaskClosure) factory -> killNonDestroyedSavepointsOperation.run()
										   );
	}

	/**
	 * Can return null when the system formats hold no default timezone; the value goes to
	 * setTimezone unchanged.
	 */
	private @Nullable String resolveTimezone() {
		SystemFormatsInfo systemFormats = systemFormatsResolver.getSystemFormatsInfo();
		String defaultTimezone = systemFormats.getDefaultTimezone();

		// The marker AUTOMATIC_DETECTION, matched ignoring case, is replaced by the detected zone;
		// any other value is used as it stands.
		if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
			defaultTimezone = timezoneManagementService.detectTimezone();
		}
		return defaultTimezone;
	}

	@EventListener
    private void onAutoUpdateFinished(AutoUpdateFinishedEvent event) {
        savepointService.updateAfterProductUpgradeOrImportFinish();
    }

	@EventListener
	private void onSystemTimeChanged(SystemTimeChangedEvent event) throws SavepointServiceException {
		// May throw SavepointServiceException, which is left to the code that dispatches the
		// event.
		savepointService.onTimeSystemChanged();
	}

	@EventListener
	private void onSystemTimeChangeAccepted(SystemTimeChangeAcceptedEvent event) {
		// Resumes savepoint retention once a system time change has been accepted.
		savepointService.resumeSavepointRetention();
	}

}
