/*
 * Ties repository maintenance runs to the tenant life cycle. tenantEnable queues a task under a
 * localized name, using the master system account and an hourly silent schedule; each run reads
 * the retention setting in days and deletes the maintenance runs older than that many days.
 * tenantAfterEnable works only for normal tenants and runs as that tenant's system account. It
 * first marks unfinished maintenance runs as failed, then registers again the maintenance
 * schedules of every repository. Each step catches its own Throwable and sends it to the alerter,
 * so one failure does not stop the steps after it.
 */
package com.company.product.services.backup.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.operation.ReloadRepositorySchedulesOperation;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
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
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Repository maintenance runs (MaintenanceExecution) in the tenant life cycle: on enable an hourly
 * removal of runs older than system.repo.maintenance.executions.store.days is scheduled, and once
 * the tenant is enabled the runs left CREATED or RUNNING by a stop of the program are marked FAILED
 * and the maintenance schedules of its repositories are registered again.
 */
@Service("backupRepositoryEventHandlingService")
public class BackupRepositoryEventHandlingService implements TenantLifecycleAware {

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Lazy
	private BackupService backupService;

	@Autowired
	@Lazy
	private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// The localized name serves both as the task name passed to queueUnique and as the
		// schedule name; each call creates a schedule with a new random UUID.
		String name = Lang.get("services.backup.repo.maintenance.execution.removal");
		taskExecutorService.queueUnique(
				name,
				BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent(),
				(TaskClosure) factory -> removeExpiredExecutions());
	}

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		// Tenants that are not normal tenants get neither step.
		if (!request.isNormalTenant()) {
			return;
		}
		new RunAsClosure() {
			@Override
			public <T> T execute() {
				// This failure is alerted but does not keep the schedules below from being
				// reloaded.
				try {
					repositoryMaintenanceExecutionService.failNotFinishedExecutions();
				} catch (Throwable t) {
					alerter.error(t);
				}
				try {
					// the maintenance schedules of the tenant's repositories run again
					for (BackupRepository br : backupService.getAllRepositories()) {
						// Each repository has its own try, so one failing reload leaves the other
						// repositories' schedules registered.
						try {
							reloadRepositorySchedulesOperation.run(br);
						} catch (Throwable t) {
							alerter.error(t);
						}
					}
				} catch (Throwable t) {
					// This catch is reached when getAllRepositories itself fails, so no schedule
					// is reloaded.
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
				// A setting of " 30 " is trimmed to 30, and runs older than now minus thirty days
				// are removed. A missing or non-numeric value makes this line throw, and that run
				// removes nothing.
				int ttlDays = Integer.parseInt(settingsService.getValue(SettingsConstants.SYSTEM_REPO_MAINTENANCE_EXECUTIONS_STORE_DAYS).trim());
				// The cutoff uses a plain new DateTime(), the system clock in the default time
				// zone, rather than DatetimeUtils.
				repositoryMaintenanceExecutionService.removeOlderThan(new DateTime().minusDays(ttlDays));
				return null;
			}
		}.runAsSystemNoException();
	}
}
