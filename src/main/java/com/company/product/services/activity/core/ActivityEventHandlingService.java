/*
 * Ties activity housekeeping to the tenant lifecycle. Enabling a tenant queues a unique hourly
 * task that runs as the system account and deletes activities older than a retention setting given
 * in days. After a normal tenant is enabled, a one-off task runs as system for that tenant's id
 * and asks ActivityService to clean up activities left in a running state. Failures during that
 * cleanup are logged through the alerter and not rethrown.
 */
package com.company.product.services.activity.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActivityEventHandlingService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private ActivityService activityService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;


	///////// TENANT LIFECYCLE ////////////////////

	@Override
	public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
		//create schedule for activity removal
		scheduleActivityRemoval();
	}

	/**
	 * Runs after enabling completes. Tenants that are not normal get no cleanup task.
	 */
	@Override
	public void tenantAfterEnable(final TenantLifecycleRequest request) {
		//only apply for normal tenants
		if (request.isNormalTenant()) {
			taskExecutorService.queue(Lang.get("activity.startup.clean"), null, factory -> {
				cleanCrashedRunningActivities(request);
			});
		}
	}


	private void scheduleActivityRemoval() {
		String name = Lang.get("activity.scheduling.service.removal");
		// The localized name is used both as the task name and as the name of the one-hour
		// periodical schedule, which is marked silent.
		taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
				(TaskClosure)factory -> {
					killExpiredActivities();
				});
	}


	private void killExpiredActivities() {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				String daysStr = settingsService.getValue("system.job.executions.store.days");
				// The setting must hold an integer string. For example, "30" makes the cutoff the
				// current time minus 30 days.
				int ttlDays = Integer.parseInt(daysStr);
				DateTime dateTime = new DateTime().minusDays(ttlDays);
				activityService.removeOlderThan(dateTime);
				return null;
			}
		}.runAsSystemNoException();
	}


	private void cleanCrashedRunningActivities(final TenantLifecycleRequest request) {
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				try {
					activityService.cleanCrashedRunningActivities();
				} catch (Throwable t) {
					// Catches the failure so the queued task completes after logging it.
					alerter.error(t);//log it and continue
				}
				return null;
			}

		}.runAsSystemNoException(request.getTid());
	}

}
