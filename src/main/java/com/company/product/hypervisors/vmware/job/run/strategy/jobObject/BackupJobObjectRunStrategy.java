/*
 * Builds the VMware backup flow for one source object and registers itself with the job runner for
 * backup jobs on VMware. Only the RUN action type is handled. The result has two lists: an ordered
 * list of main-run steps, and a post-run list. The post-run list holds four of the same action
 * instances that appear in the main list, so the post-run phase works on the very objects that
 * took part in the main run. Each step is obtained from create by activity and action name and
 * cast to the run interface its list needs.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("VmwareBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		// Registers the container's bean for beanName rather than this, keyed by the pair of job
		// type BACKUP and hypervisor VMWARE, so the runner can look this strategy up for that
		// combination.
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

//region **************************************** getJobObjectActions() ***************************************
	@Override
	public synchronized GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context)
	{
		// Any other action type fails at once, before any action is created.
		if(actionType != ACTION_TYPE.RUN){
			throw new FeatureNotSupportedException("unsupported action: " + actionType);
		}

		final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

		// These four actions are held in locals because each one goes into both the main list and
		// the post-run list; building them twice would give the post-run phase separate instances
		// from the ones that ran.
		JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
		JobObjectAction backupDataCopy = create(type, "VmwareBackupDataCopy");
		SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");
		JobObjectAction registerStorageSnapshotVm = create(type, "VmwareRegisterStorageSnapshotVm");
		JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

		// The list from arlm must accept add, since the verification steps are appended to it
		// below. Each cast throws ClassCastException if the created action does not implement
		// SupportsMainJoRun. The two log truncation steps use their own activity types instead of
		// BACKUP.
		List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
				(SupportsMainJoRun)selectTargetRepository,
				(SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
				backupLockResources,
				(SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
				(SupportsMainJoRun) create(type, "VmwareBackupEnforcePreconditionsAfterLock"),
				(SupportsMainJoRun)create(type, "VmwareSelectDifferentialMode"),
				(SupportsMainJoRun) selectAndLockTransporters,
				(SupportsMainJoRun) create(type, "AllocateBandwidth"),
				(SupportsMainJoRun) create(type, "VmwareRemoveSourceVmTemporarySnapshots"),
				(SupportsMainJoRun) create(type, "VmwarePrepareSourceVm"),
				(SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
				(SupportsMainJoRun) create(type, "SelectBackupMode"),
				(SupportsMainJoRun) create(type, "FileIndexingStartAction"),
				(SupportsMainJoRun) registerStorageSnapshotVm,
				(SupportsMainJoRun) backupDataCopy,
				(SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
				(SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
				(SupportsMainJoRun) create(type, "FileIndexingFinishAction"),
				(SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
		);

		// The four verification steps are appended after the 19 backup steps without checking any
		// job option, which gives 23 main steps in all. They are tagged VM_VERIFICATION rather
		// than BACKUP.
		final EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
		runActions.add((SupportsMainJoRun)create(typeVv, "VmwareCheckTargetHostLicense"));
		runActions.add((SupportsMainJoRun)create(typeVv, "VmwareLockVmVerificationResources"));
		runActions.add((SupportsMainJoRun)create(typeVv, "VmwareVmVerificationDataCopy"));
		runActions.add((SupportsMainJoRun)create(typeVv, "VmwareBackupVmVerification"));

		// The post-run list is built with arl; nothing is added to it afterwards.
		return new GetJobObjectActionsResponse(
				runActions,
				CollectionUtils.arl(
						(SupportsPostJoRun) selectAndLockTransporters,
						(SupportsPostJoRun) selectTargetRepository,
						(SupportsPostJoRun) backupDataCopy,
						(SupportsPostJoRun) registerStorageSnapshotVm));
	}

//endregion
}
