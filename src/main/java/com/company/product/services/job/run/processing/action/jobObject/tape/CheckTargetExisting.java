/*
 * Checks a restore-from-tape job object before it runs. The job must restore backups to a
 * repository, and its source object must have no target yet. Each failure, whether a rejected job,
 * a thrown error or an existing target, returns a failed response marked as not retryable. Only a
 * passing check succeeds.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex142;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * CheckTargetExisting action.
 * 
 */
@Component(CheckTargetExisting.BEAN_NAME)
@Scope("prototype")
public class CheckTargetExisting extends AbstractJobObjectTapeAction implements SupportsMainJoRun {

	private boolean run = false;
	public static final String BEAN_NAME = "CheckTargetExisting";
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE,
			Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {

		final Job job = request.getContext().getJob();

		try {
			// Job types outside SUPPORTED_JOB_TYPE are rejected here; anything thrown lands in the
			// catch below.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			if (!job.isRecoveryTapeBackupToRepository()) {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
			}

			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
			// A set target id means the source already has a target, so an alarm event is raised
			// and the object fails without retry.
			if (sourceObject.getTargetVid() != null) {
				alerter.alarmError(EventConstants.SOURCE.JOB,
						new EventJoex142(job, sourceObject, sourceObject.getName()));
				return RunJobObjectActionResponse.failed().setCanRetry(false);
			}
		} catch (Throwable e) {
			alerter.error(e);
			return RunJobObjectActionResponse.failed().setCanRetry(false);
		}
		return RunJobObjectActionResponse.succeeded();
	}

}
