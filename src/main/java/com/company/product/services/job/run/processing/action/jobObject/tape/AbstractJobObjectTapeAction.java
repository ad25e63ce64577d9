/*
 * Base class for tape job-object actions. It gathers the injected tape, settings, execution, step
 * and savepoint services its subclasses use, and adds small lookups over the run context and
 * inventory. The lookups chain so that a null input yields null. A target backup object id leads
 * to a BackupObject, and that object leads to its last tape cartridge.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract tape action.
 * 
 */
public class AbstractJobObjectTapeAction extends AbstractJobObjectAction {

	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerterTape;

	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	@Autowired
	protected JobExecutionService jobExecutionService;

	@Autowired
	protected JobExecutionStepService jobExecutionStepService;

	@Autowired
	protected TapeService tapeService;

	@Autowired
	protected TapeLibraryService tapeLibraryService;

	@Autowired
	protected TapeLibraryOperationService tapeLibraryOperationService;

	@Autowired
	protected TapeDriveService tapeDriveService;

	@Autowired
	protected TapeCartridgeService tapeCartridgeService;

	@Autowired
	protected SavepointService savepointService;

	@Autowired
	protected TapeBackupService tapeBackupService;

	/**
	 * Reads the TapeCartridgeExecutionOrderState kept in the run context's action state, keyed by
	 * its class.
	 */
	protected TapeCartridgeExecutionOrderState getJobTapeActionState(final JobRunContext jobRunContext) {
		return jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
	}

	/**
	 * A null id returns null at once, with no inventory lookup.
	 */
	protected BackupObject getTargetBackupObject(final String targetBoVid) {
		return targetBoVid == null ? null : InventoryUtils.get(gr, targetBoVid);
	}

	/**
	 * A null backup object gives null; otherwise the result is the last cartridge the cartridge
	 * service reports for it.
	 */
	protected TapeCartridge getTargetTapeCartridge(final BackupObject targetBo) {
		return targetBo == null ? null : tapeCartridgeService.getLastCartridgeByBo(targetBo);
	}

	/**
	 * True only when the job type is BACKUP_COPY and the target storage type is TAPE; any other
	 * type or target gives false. The job itself must be non-null.
	 */
	protected boolean isBackupCopyToTape(final Job job) {
		return ((job.getType() == Job.TYPE.BACKUP_COPY) && (job.getTargetStorageType() == Job.TARGET_STORAGE_TYPE.TAPE));
	}

}
