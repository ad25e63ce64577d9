/*
 * Checks the preconditions for one Oracle RMAN job object in a backup or Oracle database recovery
 * job and turns the outcome into a job object action response. It validates the job type, loads
 * the source item from inventory by its vid and runs the ICT check on it. The ICT result then
 * becomes a failure, a skip or a success.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time this bean is requested by name.
 */
@Component(EnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class EnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

	public static final String BEAN_NAME = "OracleRmanEnforcePreconditionsAfterLock";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
			Job.TYPE.RECOVERY_ORACLE_DATABASE);

	public EnforcePreconditions() {
		super();
	}

	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
		// Any throwable in this block, including one from the job type check, the inventory load
		// or the ICT run, is reported through the alerter and becomes a retryable failure carrying
		// that throwable.
		try {
			final JobObjectRunContext jobObjectRunContext = request.getContext();
			final Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			final RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job,
					sourceItem, jobObjectRunContext);
			// FAIL and SKIP both carry the ICT reason key and take their retry flag from the ICT
			// response; any other run value counts as success.
			if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
				return RunJobObjectActionResponse.failed().setCanRetry(response.shouldRetry())
						.setReason(Lang.toKey("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));
			} else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
				return RunJobObjectActionResponse.skipRun().setCanRetry(response.shouldRetry())
						.setReason(Lang.toKey("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));
			}
			return RunJobObjectActionResponse.succeeded();
		} catch (final Throwable t) {
			this.alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

	/**
	 * The step reached when this action finishes is INIT for every job type.
	 */
	@Override
	public LogicalStep.STEP getFinishLogicalStep(final Job.TYPE jobType) {
		return LogicalStep.STEP.INIT;
	}

}
