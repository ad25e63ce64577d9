/*
 * Acts as the entry point for maintenance work. It forwards export, import, password and shutdown
 * requests unchanged to injected operation beans. When the master tenant is enabled, it queues
 * three hourly background tasks: database backup, free-space check and memory check. After master
 * startup it may leave a pending maintenance mode and then starts the watchdog, which destroyMe
 * shuts down when the bean is destroyed. Remote tenants and non-master tenants get nothing from
 * tenantEnable. Errors from the scheduled operations are logged through the alerter instead of
 * leaving the task body.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.BackupDatabaseOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughFreeSpaceOperation;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughMemoryOperation;
import com.company.product.services.util.maintenance.core.operations.ExportOperation;
import com.company.product.services.util.maintenance.core.operations.ForgetAllPasswordsOperation;
import com.company.product.services.util.maintenance.core.operations.ImportOperation;
import com.company.product.services.util.maintenance.core.operations.InitiateProductShutdownOperation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MaintenanceService extends Throwable implements TenantLifecycleAware {
	
	@Autowired
	private TaskExecutorService taskExecutorService;
	@Autowired
	private ExportOperation exportOperation;
	@Autowired
	private ImportOperation importOperation;
	@Autowired
	private StorageFolderService storageFolderService;
	@Autowired
	private ForgetAllPasswordsOperation forgetAllPasswordsOperation;
	@Autowired
	private CheckApplicationHasEnoughMemoryOperation checkApplicationHasEnoughMemoryOperation;
	@Autowired
	private CheckApplicationHasEnoughFreeSpaceOperation checkApplicationHasEnoughFreeSpaceOperation;
	@Autowired
	private BackupDatabaseOperation backupDatabaseOperation;
    @Autowired
    protected MaintenanceWatchdog maintenanceWatchdog;
    @Autowired
	protected InitiateProductShutdownOperation initiateProductShutdownOperation;
    @Autowired
	@Qualifier("AlerterMain") 
	private Alerter alerter;
	
    private static final int MEMORY_CHECK_INIT_DELAY = 1;

    
	/* *********************************************** */
    /* Watchdog */
	/* *********************************************** */
    @PreDestroy
    public void destroyMe() {
    	maintenanceWatchdog.shutdown(maintenanceWatchdog, null, Lang.toKey("services.maintenance.stop.reason"));
    }
    
	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		// Runs only for the master tenant at product startup, so later re-enables neither restart
		// the watchdog nor repeat the maintenance check.
		if(request.isMasterTenant() && request.isStartup()) {
		 	// The exit check runs only when a maintenance mode configuration exists; the watchdog
		 	// starts either way.
		 	if(UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
				alerter.info("Check and exit maintenance mode after product startup.");
		    	MaintenanceWatchdog.checkAndExitMaintenanceModeDuringStartup();
		    }
			//Start the watchdog
			maintenanceWatchdog.start();
		}
	}
	
	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Remote tenants return before anything else, including the master-only work below.
		if(MultitenancyInfoService.isRemoteTenant(request.getTid())) {
			return;
		}
		if(request.isMasterTenant() && request.isStartup()) {
			// The backup-data folder is registered only at startup, before any of the tasks below
			// are queued.
			storageFolderService.register("backup-data", true, true);
		}
		
		if(request.isMasterTenant()) {
			final String backupDatabaseName = Lang.get("services.maintenance.database.task.name");
			// Hourly periodical schedule, bounded by the start and end times from CommonConstants
			// and marked silent.
			Schedule backupDatabaseSchedule = Schedule.createPeriodical(UUID.randomUUID(), backupDatabaseName, ScheduleConstants.EveryType.HOUR, 1, null)
					.setStartTime(CommonConstants.DATABASE_BACKUP_TIME_START)
					.setEndTime(CommonConstants.DATABASE_BACKUP_TIME_END)
					.beSilent();
			// The translated task name is used as the key for queueUnique, and each task runs
			// under the master system account.
			taskExecutorService.queueUnique(backupDatabaseName, BasicAccountInfo.createMasterSystem(), backupDatabaseSchedule, (TaskClosure) (statusIndicatorFactory) -> {
				try {
					backupDatabaseOperation.run();
				} catch (MaintenanceServiceException e) {
					// A failed backup is only logged, so the scheduled task itself completes
					// normally.
					alerter.error(e);
				}
			});			
			
			final String checkFreeSpaceName = Lang.get("services.maintenance.check.free.space.task.name");
			// Unlike the backup schedule, runNow asks for a first check right away as well as
			// hourly ones.
			Schedule checkFreeSpaceSchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeSpaceName, ScheduleConstants.EveryType.HOUR, 1, null)
					.runNow()
					.beSilent();
			taskExecutorService.queueUnique(checkFreeSpaceName, BasicAccountInfo.createMasterSystem(), checkFreeSpaceSchedule, (TaskClosure) (statusIndicatorFactory) -> {
				try {
					/**
					 * The "error239" alarm can be very annoying when the application disk is already
					 * almost full. So we need the admin to have a way to "dismiss" these alarms. The
					 * behaviour is, that if an "error239" is shown, but it has been "dismissed" less
					 * then 24 hours ago, then we will not do the check again. If it has been longer
					 * then 24 hours ago, then we will do this check again. If there is not an active
					 * "error239" then we will also check immediately.
					 */
					Event event = checkApplicationHasEnoughFreeSpaceOperation.queryLatestEventError239();
					// Only a dismissed latest event can postpone the check; no event, or one not
					// dismissed, runs it at once.
					if (event != null && event.getDismissed()) {
						long start = event.getUpdated().getMillis();
						long end = System.currentTimeMillis();
						// toHours truncates. Example: dismissed 23 hours 59 minutes ago gives 23,
						// so the check is skipped; exactly 24 hours gives 24, so it runs.
						long timeSpentHours = TimeUnit.MILLISECONDS.toHours(end - start);
						alerter.info("Found the alarm \"error239\" that was dismissed " + timeSpentHours + " hours ago.");
						if (timeSpentHours >= 24) {
							checkApplicationHasEnoughFreeSpaceOperation.run();
						}
					} else {
						// No alarm or an active one, start the check now
						checkApplicationHasEnoughFreeSpaceOperation.run();
					}
				} catch (MaintenanceServiceException e) {
					alerter.error(e);
				}
			});
			
			final String checkFreeMemoryName = Lang.get("services.maintenance.check.jvm.memory");
			//no need to run this check right at startup
			Schedule checkFreeMemorySchedule = Schedule.createPeriodical(UUID.randomUUID(), checkFreeMemoryName, ScheduleConstants.EveryType.HOUR, 1, null).beSilent();
			// Same pattern as the other tasks: master system account, and
			// MaintenanceServiceException is logged rather than rethrown.
			taskExecutorService.queueUnique(checkFreeMemoryName, BasicAccountInfo.createMasterSystem(), checkFreeMemorySchedule, (TaskClosure) (statusIndicatorFactory) -> {
				try {
					checkApplicationHasEnoughMemoryOperation.run();
				} catch (MaintenanceServiceException e) {
					alerter.error(e);
				}
			});
		}
	}
	
	/**
	 * The export methods below keep no state of their own; each one returns or throws whatever
	 * exportOperation does.
	 */
	public ExportState getExportState() {
		return exportOperation.getExportState();
	}

	
	public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
		return exportOperation.estimateExportBundle();
	}
	
	public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
		return exportOperation.createExportBundle(request);
	}
	
	public void dismissExport() throws MaintenanceServiceException {
		// Dismissing an export deletes the stored bundle.
		exportOperation.deleteExportBundle();
	}

	public File getExportBundle() throws MaintenanceServiceException {
		return exportOperation.getExportBundle();
	}

	public File runExport(CreateExportBundleRequest request) {
		return exportOperation.runExport(request);
	}
	
	/**
	 * The import methods below pass their arguments to importOperation unchanged, including the
	 * migration and reset flags and the password id.
	 */
	public ImportState getImportState() {
		return importOperation.getImportState();
	}
	
	public File attachToImport(File file, String originalName) {
		return importOperation.attachToImport(file, originalName);
	}
	
	public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceServiceException {
		importOperation.startImport(isMigration, resetCustomState, protectionPasswordId);
	}

	public void dismissImport() throws MaintenanceServiceException {
		importOperation.dismissImport();
	}

	public void forgetAllPasswords() throws MaintenanceServiceException {
		// Forwards directly to the password operation, with no checks of its own.
		forgetAllPasswordsOperation.run();
	}
	
	public boolean isExportBundleEncrypted(File targetFile) {
		return importOperation.isExportBundleEncrypted(targetFile);
	}

	public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
		return importOperation.isMatchedPassword(protectionPasswordId);
	}
	
	public void initiateProductShutdown() throws MaintenanceServiceException {
		// Delegates shutdown to its operation bean; the watchdog is stopped separately by
		// destroyMe.
		initiateProductShutdownOperation.run();
	}
}
