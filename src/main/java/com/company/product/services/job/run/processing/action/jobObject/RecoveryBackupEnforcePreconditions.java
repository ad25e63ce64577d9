/*
 * Checks a recovery or flash boot job object before it runs. The job type must be supported, the
 * source must be a backup object, and the tape-backup-to-VM check must pass. Then ict is run on
 * the source object. FAIL or SKIP from ict stops the run with the ict reason and ict's retry flag.
 * Otherwise the result of the inherited source repository check decides the outcome. Any throwable
 * becomes a retryable failure.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RecoveryBackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackups
{
	public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsAfterLock";

	/**
	 * Job types accepted by run; any other type fails the type check at the start.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT,
			Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

	/**
	 * Only backup objects are accepted as the job object's source type.
	 */
	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(ResourceConstants.TYPE.BACKUP_OBJECT);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();

			assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
			assertSupportedRecoveryTapeBackupToVmJob(job);

			// The two tape and type checks come first, so ict runs only for a source that passed
			// them.
			RunIctOnSourceObjectResponse ict = runIctOnJobObject(sourceObject, job, null, jobObjectRunContext);

			if (ict.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL)
			{
				return RunJobObjectActionResponse.failed().setCanRetry(ict.shouldRetry())
						.setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
			}

			// SKIP gives a skipped run instead of a failure, with the same reason key as FAIL.
			if (ict.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP)
			{
				return RunJobObjectActionResponse.skipRun().setCanRetry(ict.shouldRetry())
						.setReason(Lang.toKey("services.jobrunner.jo.action.preconditions.reason.ict"));
			}

			// Once ict passes, the response of the source repository check is returned as it is.
			return checkSourceRepository(job, sourceObject);
		}
		catch (Throwable t)
		{
			alerter.error(t);
			// Marked retryable whichever step threw, including the type and source checks above.
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

}
