/*
 * Checks whether a job object of a backup copy or tape recovery job may go on. It confirms the job
 * type and runs ict on the source object. It then lets the inherited storage check decide,
 * requires the source backup to be found when a source vid is set, and runs the target backup
 * check when a target vid is set. Each step can end the run early with its own response, and any
 * throwable becomes a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError4;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupCopyEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupCopyEnforcePreconditions extends AbstractEnforcePreconditionsForBackups
{
	public static final String BEAN_NAME = "BackupCopyEnforcePreconditionsAfterLock";

	/**
	 * Job types accepted by run. The job is checked against this set before any other step.
	 */
	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.BACKUP_COPY,
			Job.TYPE.RECOVERY_VMS_FROM_TAPE,
			Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE
	);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();

			// The ict outcome gates the rest. FAIL and SKIP both stop here with the same reason
			// key, and the retry flag is copied from the ict response, not fixed.
			RunIctOnSourceObjectResponse ict = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);

			if (ict.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL)
			{
				return RunJobObjectActionResponse.failed().setCanRetry(ict.shouldRetry())
						.setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
			}

			if (ict.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP)
			{
				return RunJobObjectActionResponse.skipRun().setCanRetry(ict.shouldRetry())
						.setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
			}

			// A non-ok storage check is returned unchanged, so its own reason and retry flag reach
			// the caller.
			RunJobObjectActionResponse checkResponse = checkSourceAndTargetStorage(request);

			if (!checkResponse.isOk())
			{
				return checkResponse;
			}

			// A missing source backup gives a bare failure with no reason or retry flag set. A
			// null source vid skips this check entirely.
			if (sourceObject.getSourceVid() != null && !checkSourceBackup(job, sourceObject))
			{
				return RunJobObjectActionResponse.failed();
			}

			if (sourceObject.getTargetVid() != null)
			{
				// This call changes the outcome only if it throws, which goes through the catch
				// below.
				checkTargetBackup(job, sourceObject);
			}

			return RunJobObjectActionResponse.succeeded();
		}
		catch (Throwable t)
		{
			// Catching Throwable turns anything raised by the steps above, including errors, into
			// a failed response marked retryable.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * Returns false only when the backup's condition reports not found, after raising EventError4.
	 * If no repository comes back for the backup, the check passes, so such an object is not
	 * treated as missing.
	 */
	private boolean checkSourceBackup(Job job, SourceObject sourceObject)
	{
		BackupObject sourceBackupObject = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

		BackupRepository backupRepository = gr.reattach(sourceBackupObject.getRepository());

		if (backupRepository == null)
		{
			return true;
		}

		if (sourceBackupObject.getCondition().isNotFound())
		{
			alarm(new EventError4(job, sourceBackupObject, null, backupRepository,
					eventRenderingService.describe(activity, sourceBackupObject.getHvType(), InventoryTypeService.toVid(sourceBackupObject))));
			return false;
		}

		return true;
	}

}
