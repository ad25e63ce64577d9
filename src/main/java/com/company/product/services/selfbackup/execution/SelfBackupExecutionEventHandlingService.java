/*
 * Hooks self-backup run housekeeping into the tenant life cycle. tenantEnable queues a unique,
 * silent hourly task that runs as master system and deletes runs older than the configured number
 * of days. tenantAfterEnable, for normal tenants only, runs as system of that tenant and marks
 * unfinished runs FAILED. That marking step reports its failures through the jobs alerter instead
 * of throwing. Both tasks delegate to SelfBackupExecutionService.
 */
package com.company.product.services.selfbackup.execution;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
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

/**
 * Self-backup runs (SelfBackupExecution) in the tenant life cycle: on enable an hourly removal of
 * runs older than system.selfbackup.executions.store.days is scheduled, and once the tenant is
 * enabled the runs left CREATED or RUNNING by a stop of the program are marked FAILED.
 */
@Service("selfBackupExecutionEventHandlingService")
public class SelfBackupExecutionEventHandlingService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private SelfBackupExecutionService selfBackupExecutionService;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		String name = Lang.get("services.selfbackup.execution.removal");
		// The schedule gets a new random UUID on every enable, and the task is queued under the
		// localized name.
		taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
				(TaskClosure) factory -> removeExpiredExecutions());
	}

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		// Runs of any other kind of tenant are left untouched.
		if (!request.isNormalTenant()) {
			return;
		}
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				try {
					selfBackupExecutionService.failNotFinishedExecutions();
				} catch (Throwable t) {
					alerter.error(t);
				}
				return null;
			}
		}.runAsSystemNoException(request.getTid());
	}

	private void removeExpiredExecutions() {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				// The setting is read on every run, so a change takes effect on the next hourly
				// run. trim drops surrounding spaces, so " 30 " gives 30, while a blank or
				// non-numeric value makes parseInt throw.
				int ttlDays = Integer.parseInt(settingsService.getValue(SettingsConstants.SYSTEM_SELF_BACKUP_EXECUTIONS_STORE_DAYS).trim());
				// The cutoff is now minus ttlDays. For example, with 30 days and a run at noon,
				// the cutoff is noon thirty days earlier.
				selfBackupExecutionService.removeOlderThan(new DateTime().minusDays(ttlDays));
				return null;
			}
		}.runAsSystemNoException();
	}
}
