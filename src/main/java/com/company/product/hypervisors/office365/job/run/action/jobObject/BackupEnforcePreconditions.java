/*
 * Runs the inherited backup precondition checks and, once they pass, also checks the transporter
 * host of the job object's target backup repository. If that host's runtime info reports no SaaS
 * repository support, it raises an EventError395 alarm and returns a failure that cannot be
 * retried. Any exception thrown during this extra check becomes a retryable failure instead. The
 * finish logical step is INIT for every job type.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError395;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Enforces the backup preconditions and additionally checks whether the transporter of the target storage
 * supports SaaS repositories.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob
{
	/**
	 * Spring bean name for this component; with prototype scope, each injection gets a fresh
	 * instance.
	 */
	public static final String BEAN_NAME = "Office365BackupEnforcePreconditionsAfterLock";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		// The base checks run first, and a non-OK response is returned unchanged, so the SaaS
		// check only runs after they pass.
		RunJobObjectActionResponse resp = super.run(request);
		if (!resp.isOk())
		{
			return resp;
		}
		try
		{
			String targetStorageVid = getTargetStorageVid(request.getContext());
			BackupRepository targetStorage = InventoryUtils.getExisting(this.gr, targetStorageVid);
			// The repository is resolved from the target storage vid held in the job object's
			// context, and the check reads the SaaS flag from its transporter host's runtime info.
			if (!targetStorage.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport())
			{
				JobObjectRunContext jobObjectRunContext = request.getContext();
				Job job = jobObjectRunContext.getJob();
				// The context's source object goes through gr.reattach before its source vid is
				// resolved to the inventory item named in the alarm.
				SourceObject sourceObject = this.gr.reattach(jobObjectRunContext.getSourceObject());
				Identifiable sourceItem = InventoryUtils.getExisting(this.gr, sourceObject.getSourceVid());
				alarm(new EventError395(job, sourceItem, targetStorage, describe(job, sourceObject.getSourceVid()),
					jobObjectRunContext.getJobExecutionStep().getJobExecution()));
				// Marked as not retryable, unlike the exception path below, which allows a retry.
				return RunJobObjectActionResponse.failed().setReason(
					Lang.toKey("services.jobrunner.jo.action.reason.java.transporter.not.installed"))
					.setCanRetry(false);
			}
			return RunJobObjectActionResponse.succeeded();
		}
		catch (Throwable t)
		{
			// Any Throwable from the lookups or the alarm is passed to alerter and turned into a
			// retryable failure instead of being propagated.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType)
	{
		// Returns INIT for every job type; the jobType argument is ignored.
		return LogicalStep.STEP.INIT;
	}

}
