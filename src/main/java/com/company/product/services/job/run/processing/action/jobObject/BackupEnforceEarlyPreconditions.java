/*
 * Runs the pre-lock checks for backup and file-level job objects, once per action instance. It
 * refreshes the target backup object from its repository when one exists, then returns the result
 * of the inherited target repository check. A flag set in a finally block makes every later call
 * succeed at once. A path-not-found refresh failure is reported as a non-retryable failure; other
 * errors fail the run.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError100;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups
{
	public static final String BEAN_NAME = "BackupEnforcePreconditionsBeforeLock";

	/**
	 * Set after the first call however it ended, whether by return or by exception. Because the
	 * bean is prototype-scoped, this holds per action instance.
	 */
	private boolean hasRunOnce = false;

	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		if (hasRunOnce)
		{
			return RunJobObjectActionResponse.succeeded();
		}

		try
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();

			// The target storage vid is computed before the refresh, so a failure here is also
			// caught and turned into a retryable failure.
			String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

			RunJobObjectActionResponse refreshBackupObjectCheckResponse = refreshTargetBackupObject(job,
					jobObjectRunContext.getSourceObject());

			// A failed refresh is returned as is, keeping its retry flag. For example, a missing
			// path gives a failure that cannot be retried.
			if (!refreshBackupObjectCheckResponse.isOk())
			{
				return refreshBackupObjectCheckResponse;
			}

			// When the refresh passes, the whole result is that of the target repository check.
			return checkTargetRepository(job, sourceObject.getSourceVid(), targetStorageVid);
		}
		catch (Throwable t)
		{
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
		finally
		{
			// The checks run only on the first call of this action instance
			this.hasRunOnce = true;
		}
	}

	/**
	 * Succeeds without doing anything when there is no target vid or no repository comes back for
	 * the target backup. Otherwise it refreshes the backup object through backupService and
	 * classifies any throwable.
	 */
	private RunJobObjectActionResponse refreshTargetBackupObject(Job job, SourceObject sourceObject)
	{
		BackupObject targetBackupObject = null;
		BackupRepository backupRepository = null;

		try
		{
			if (sourceObject.getTargetVid() == null)
			{
				return RunJobObjectActionResponse.succeeded();
			}

			targetBackupObject = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

			backupRepository = gr.reattach(targetBackupObject.getRepository());

			if (backupRepository == null)
			{
				return RunJobObjectActionResponse.succeeded();
			}

			backupService.refreshBackupObject(backupRepository, targetBackupObject);
		}
		catch (Throwable t)
		{
			// If the exception came from the object lookup itself, the object and repository are
			// still null and EventError100 receives nulls for them.
			if (BackupDiscoveryUtils.isPathNotExist(t))
			{
				alarm(new EventError100(job, targetBackupObject, backupRepository,
						describe(job, sourceObject.getSourceVid()), false));

				return RunJobObjectActionResponse.failed().setCanRetry(false);

			}
			else
			{
				alerter.error(t);
				// Other errors fail without a retry flag being set here, unlike the outer catch in
				// run.
				return RunJobObjectActionResponse.failed(t);
			}
		}

		return RunJobObjectActionResponse.succeeded();
	}

}
