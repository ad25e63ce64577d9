/*
 * Selects and locks the source and target transporters for one source object of a backup job,
 * handing the choice to Office365TransporterSelectionService. run reads the transporter detection
 * response and the transporter load state held in the job run context. It reports the object as
 * WAITING while selection runs and always reports RUNNING again when it ends. Because the bean is
 * prototype-scoped, the instance keeps hasRunOnce and the chosen target transporter id between
 * runs, so a repeat run asks the service to lock that transporter again instead of selecting anew.
 * A successful result is stored as action state in the job object context.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.hypervisors.office365.job.run.action.transporter.Office365TransporterSelectionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Source requesting process looking up for transporters and lock them
 */

@Component(SelectAndLockTransporters.BEAN_NAME)
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters
{
	public static final String BEAN_NAME = "Office365SelectAndLockTransporters";
	/**
	 * The only job type returned by getSupportedJobTypes, which run checks the job against first.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP);
	/**
	 * Disk count sent with every selection request, both the first one and repeats.
	 */
	private static final int DEFAULT_DISK_LOAD = 1;
	@Autowired
	protected Office365TransporterSelectionService office365TransporterSelectionService;

	/**
	 * Set in the finally block after every run, including runs that fail or throw; together with
	 * targetTransporterId it decides whether the next run is a repeat request.
	 */
	private boolean hasRunOnce = false;
	/**
	 * Target transporter id from the last successful selection; it stays null until a selection
	 * succeeds, so a failed first run leads to a full selection on the next run.
	 */
	private Long targetTransporterId = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			JobRunContext jobRunContext = request.getParentContext();
			JobObjectRunContext jobObjectRunContext = request.getContext();

			Job job = jobRunContext.getJob();
			assertSupportedJob(job, getSupportedJobTypes());
			TransporterDetectionResponse transporterDetectionResponse = jobRunContext
					.getActionState(TransporterDetectionResponse.class);

			// A missing load state is thrown as JobRunnerException inside the try, so the catch
			// below turns it into a retryable failure and it never escapes run.
			ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
			if (transporterLoadState == null)
			{
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
			}

			// load for queue for specific object
			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			// The load entry for this object is looked up in the shared load state's map, keyed by
			// the source object's vid.
			LoadResult transporterLoadResult = transporterLoadState.getSourceObjectToLoad()
				.get(InventoryTypeService.toVid(sourceObject));

			boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
			boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);
			// job is probably already in execution - report now job object is waiting for transporter
			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

			// determine whether the target repository has changed
			boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
			String targetStorageVid = getTargetStorageVid(jobObjectRunContext);

			// A repeat request needs a previous run, a stored target transporter id and an
			// unchanged target repository. Example: the first run succeeds with id 7, and the next
			// run with the same repository locks transporter 7 again. If the repository changed,
			// or the first run failed and left the id null, a full selection is made.
			boolean againRequest = hasRunOnce && this.targetTransporterId != null && !changeTargetRepo;
			SelectAndLockTransportersResponse tlResult;
			List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
			// The repeat request passes the stored id as both the source and the target
			// transporter id; otherwise both requests carry the same fields.
			if (againRequest)
			{
				//when it runs again
				tlResult = getService().selectAndLockTransportersAgain(
					(SelectAndLockTransportersAgainRequest) new SelectAndLockTransportersAgainRequest().setSourceTransporterId(this.targetTransporterId).setTargetTransporterId(this.targetTransporterId)
						.setSrcInfo(jobObjectRunContext.getSrcInfo()).setSourceObject(sourceObject).setSourceObjects(sourceObjects).setHvType(job.getHvType())
						.setLockSourceTransporter(lockSourceTransporter).setLockTargetTransporter(lockTargetTransporter)
						.setDiskCount(DEFAULT_DISK_LOAD).setTransporterDetectionResponse(transporterDetectionResponse)
						.setTransporterLoadResult(transporterLoadResult).setJob(job).setJobType(job.getType())
						.setActivity(activity).setTargetStorageVid(targetStorageVid)
						.setStopListener(getStopListener()));
			}
			else
			{
				//when it runs very first time or changes target storage
				tlResult = getService().selectAndLockTransporters(
					new SelectAndLockTransportersRequest().setSrcInfo(jobObjectRunContext.getSrcInfo()).setSourceObject(sourceObject)
						.setSourceObjects(sourceObjects).setHvType(job.getHvType()).setLockSourceTransporter(lockSourceTransporter)
						.setLockTargetTransporter(lockTargetTransporter).setDiskCount(DEFAULT_DISK_LOAD)
						.setTransporterDetectionResponse(transporterDetectionResponse).setTransporterLoadResult(transporterLoadResult).setJob(job)
						.setJobType(job.getType()).setActivity(activity).setTargetStorageVid(targetStorageVid)
						.setStopListener(getStopListener()));
			}
			// Inside this block a stopped result takes precedence over a failed one; a failure
			// keeps the service's canRetry flag and gets a fixed reason key.
			if (tlResult.isFailed() || tlResult.isStopped())
			{
				alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());
				if (tlResult.isStopped())
				{
					return RunJobObjectActionResponse.stopped();
				}
				else if (tlResult.isFailed())
				{
					return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry())
						.setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
				}
			}
			// Recorded only after a result that is neither failed nor stopped, which lets the next
			// run take the repeat path.
			this.targetTransporterId = tlResult.getTargetTransporter().getId();

			// The whole selection response is stored in the job object context, the same way this
			// method reads TransporterDetectionResponse from the job context.
			jobObjectRunContext.addActionState(tlResult);
			// Used transporters are reported only after a full selection; a repeat run re-locks
			// the same stored target transporter id.
			if (!againRequest)
			{
				request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
			}

			return RunJobObjectActionResponse.succeeded();
		}
		catch (Throwable t)
		{
			// Any Throwable, including the missing-state exception above, is logged and returned
			// as a retryable failure.
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
		finally
		{
			// The finally block runs on every exit path, so the object never stays WAITING, and
			// hasRunOnce is set even after a failure.
			this.hasRunOnce = true;
			// after all sub-calls finished, the job is now running again
			request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
		}
	}

	@Override protected Set<Job.TYPE> getSupportedJobTypes()
	{
		return SUPPORTED_JOB_TYPE;
	}

	/**
	 * Both branches of run call this, so the injected service makes the selection for this action.
	 */
	@Override protected AbstractTransporterSelectionService getService()
	{
		return office365TransporterSelectionService;
	}

	@Override public int getRunWeight(JobObjectRunContext jobObjectRunContext)
	{
		// Fixed weight of 3 for every job object; the context is not consulted.
		return 3;
	}

	@Override public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType)
	{
		// Start and finish both map to WAIT_FOR_TRANSPORTER, whatever the run counter or job type.
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
	}

	@Override public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType)
	{
		return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
	}

}
