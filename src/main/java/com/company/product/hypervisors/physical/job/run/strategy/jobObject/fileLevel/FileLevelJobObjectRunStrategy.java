/*
 * Gives each object of a file-level job on a physical host its action plan, and registers the bean
 * for (FILE_LEVEL, PHYSICAL) at startup. Each RUN request returns a new main list of eight actions
 * and a post list of three. The transporter, repository and data-copy instances are shared between
 * the two lists, so the post run acts on the same objects that locked or copied. Other action
 * types raise FeatureNotSupportedException.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject.fileLevel;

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

@Component("FileLevelJobObjectRunStrategy")
public class FileLevelJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{

	/**
	 * Registers the bean the factory returns for beanName, not this, against (FILE_LEVEL,
	 * PHYSICAL).
	 */
	@PostConstruct
	private void init()
	{
		jobRunnerService.register(Job.TYPE.FILE_LEVEL, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext ctx)
	{
		// Every action type except RUN is rejected before any action is built.
		if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN)
			throw new FeatureNotSupportedException("unsupported action: " + actionType);

		final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.FILE_LEVEL;
		final JobObjectAction selectAndLockTransporters = super.create(activity, "FileLevelSelectAndLockTransporters");
		final JobObjectAction fileLevelDataCopy = super.create(activity, "FileLevelDataCopy");
		// Compared with the backup plan in this package, this sequence has no resource refresh,
		// bandwidth allocation, log truncation or pre-truncation step. The lock action is cast and
		// stored up front, but it appears only in the main list.
		final SupportsMainJoRun backupLockResources = (SupportsMainJoRun) super.create(activity, "BackupLockResources");
		final JobObjectAction selectTargetRepository = super.create(activity, "SelectTargetBackupRepository");
		// Run order as built: target repository, before-lock checks, lock, after-lock checks,
		// transporters, backup mode, data copy, savepoint policy.
		final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
			(SupportsMainJoRun) selectTargetRepository,
			(SupportsMainJoRun) super.create(activity, "BackupEnforcePreconditionsBeforeLock"),
			backupLockResources,
			(SupportsMainJoRun) super.create(activity, "PhysicalBackupEnforcePreconditionsAfterLock"),
			(SupportsMainJoRun) selectAndLockTransporters,
			(SupportsMainJoRun) super.create(activity, "SelectBackupMode"),
			(SupportsMainJoRun) fileLevelDataCopy,
			(SupportsMainJoRun) super.create(activity, "ApplySavepointPolicyToTargetObject")
		);
		// Post actions are the three shared instances in the order transporters, repository, data
		// copy; the trailing comments say what each does there.
		return new GetJobObjectActionsResponse(
			runActions,
			CollectionUtils.arl(
				(SupportsPostJoRun) selectAndLockTransporters, //unlock
				(SupportsPostJoRun) selectTargetRepository, //unlock
				(SupportsPostJoRun) fileLevelDataCopy)); //suspend host, unlock
	}
}
