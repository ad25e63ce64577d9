/*
 * Gives each object of a physical-host backup job its action plan. The bean registers itself with
 * the job runner for (BACKUP, PHYSICAL) once it is built. Each RUN request then builds a new
 * ordered list of main actions and a shorter list of post actions. Three action instances appear
 * in both lists, so the object that locks or copies during the main run is the same one handed
 * back for the post run. Any action type other than RUN raises FeatureNotSupportedException.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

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

/**
 * Extension point for Physical.Backup
 */
@Component("PhysicalBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{

	/**
	 * Runs once after injection. It binds (BACKUP, PHYSICAL) to the bean the factory returns for
	 * beanName rather than to this, so the registry holds the instance the container manages.
	 */
	@PostConstruct
	private void init()
	{
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext ctx)
	{
		// Only RUN has a plan, and every other action type fails here before any action is
		// created.
		if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN)
			throw new FeatureNotSupportedException("unsupported action: " + actionType);

		final EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
		// These three are held in variables because each also goes into the post list. Creating
		// them a second time there would give the post run different instances from the ones that
		// selected, locked or copied.
		final JobObjectAction selectAndLockTransporters = super.create(activity, "PhysicalSelectAndLockTransporters");
		final JobObjectAction backupDataCopy = super.create(activity, "PhysicalBackupDataCopy");
		final JobObjectAction selectTargetRepository = super.create(activity, "SelectTargetBackupRepository");

		// The list order is the run order as built. Repository selection comes before the
		// before-lock checks, and resources are locked and refreshed before the after-lock checks.
		// Transporters and bandwidth are taken before the data copy. The two log truncations come
		// last and carry their own activities instead of BACKUP.
		final List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
			(SupportsMainJoRun) selectTargetRepository,
			(SupportsMainJoRun) super.create(activity, "BackupEnforcePreconditionsBeforeLock"),
			(SupportsMainJoRun) super.create(activity, "BackupLockResources"),
			(SupportsMainJoRun) super.create(activity, "RefreshJobObjectResources"),
			(SupportsMainJoRun) super.create(activity, "PhysicalBackupEnforcePreconditionsAfterLock"),
			(SupportsMainJoRun) selectAndLockTransporters,
			(SupportsMainJoRun) super.create(activity, "AllocateBandwidth"),
			(SupportsMainJoRun) super.create(activity, "PreTruncateExchangeLogs"),
			(SupportsMainJoRun) super.create(activity, "SelectBackupMode"),
			(SupportsMainJoRun) backupDataCopy,
			(SupportsMainJoRun) super.create(activity, "ApplySavepointPolicyToTargetObject"),
			(SupportsMainJoRun) super.create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
			(SupportsMainJoRun) super.create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
		);
		// The post list holds only the three shared instances, in the order transporters,
		// repository, data copy.
		return new GetJobObjectActionsResponse(
			runActions,
			CollectionUtils.arl(
				(SupportsPostJoRun) selectAndLockTransporters, //unlock
				(SupportsPostJoRun) selectTargetRepository, //unlock
				(SupportsPostJoRun) backupDataCopy)); //suspend, database unlock
	}

}
