/*
 * Locks the resources of a real-time replication job object and releases them on the next call.
 * run alternates: a successful locking pass sets a flag, and the following run call, or the
 * main-run cleanup, releases the stored locks and clears it. Locking first refuses a source VM
 * already locked for a real-time replication run by a job. It then locks the source, locks the
 * target exclusively when a target vid is set, and stores the granted locks in the inherited locks
 * field. A failure after the source lock was granted releases it.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex144;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RealtimeReplicationLockResources.BEAN_NAME)
@Scope("prototype")
public class RealtimeReplicationLockResources extends AbstractLockResources
{
	public static final String BEAN_NAME = "RealtimeReplicationLockResources";

	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICATION);

	/**
	 * True only between a locking pass that returned ok and the next unlock. It decides whether
	 * run locks or unlocks.
	 */
	private boolean runUnlockOnNextRun = false;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		RunJobObjectActionResponse response;

		if (runUnlockOnNextRun)
		{
			response = runUnlockingEarly(request);
		}
		else
		{
			response = runLocking(request);
			// A response that is not ok leaves the flag false, so the next run tries locking again
			// instead of unlocking.
			runUnlockOnNextRun = response.isOk();
		}

		return response;
	}

	private RunJobObjectActionResponse runUnlockingEarly(RunJobObjectActionRequest request)
	{
		return runCleanupAfterMainRun(request);
	}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request)
	{
		// Reports skipped instead of calling the inherited cleanup when no locks were stored. In
		// every case it clears the flag, so the next run starts with locking.
		RunJobObjectActionResponse response = locks == null ? RunJobObjectActionResponse.skipped() : super.runCleanupAfterMainRun(request);

		runUnlockOnNextRun = false;

		return response;
	}

	public RunJobObjectActionResponse runLocking(RunJobObjectActionRequest request)
	{
		LockContainer sourceLocks = null;
		LockContainer targetLocks = null;

		Identifiable lockItem = null;

		try
		{

			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

			LockOwner lockOwner = LockOwner.create(job);

			// The context decides whether the source lock is exclusive. The target lock below is
			// always exclusive.
			boolean lockSourceExclusively = jobObjectRunContext.isLockSourceExclusively();

			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

			if (sourceItem instanceof VirtualMachine)
			{
				LockedStatus lockedStatus = lockService.getLockedStatus(sourceItem);

				// Shared or exclusive locks alone do not block. The real-time replication run
				// reason must also be among the lock reasons.
				if ((lockedStatus.isShared() || lockedStatus.isExclusive()) //
						&& lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN))
				{
					// the source is already locked for a real-time replication run; find the blocking job
					Job blockingJob = null;

					// Keeps the first job owner of type REAL_TIME_REPLICATION. If there is none,
					// it keeps the last job owner seen. For owners [non-job, backup job A,
					// replication job B], the result is B; for [backup job A] it is A. Owners that
					// are not jobs are skipped, and with no job owner at all the code goes on to
					// try the lock.
					for (LockOwner owner : lockedStatus.getLockOwners())
					{
						if (!InventoryUtils.is(ResourceConstants.TYPE.JOB, owner.getOwnerVid()))
						{
							continue;
						}

						blockingJob = InventoryUtils.getExisting(gr, owner.getOwnerVid());

						if (blockingJob.getType().equals(Job.TYPE.REAL_TIME_REPLICATION))
						{
							break;
						}
					}

					if (blockingJob != null)
					{
						alarm(new EventJoex144(job, blockingJob.getName(), sourceItem,
								describe(job, InventoryTypeService.toVid(sourceItem))));
						// Retryable failure whose reason names the blocking job.
						return RunJobObjectActionResponse.failed().setCanRetry(true)
								.setReason(Lang.toKey("services.jobrunner.jo.action.lock.reason2", blockingJob.getName()));
					}
				}
				sourceLocks = lockSourceItem(job, lockOwner, sourceItem, lockSourceExclusively, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);
				lockItem = sourceItem;
			}

			// sourceLocks is assigned only inside the VirtualMachine branch above.
			if (!sourceLocks.areAllGranted())
			{
				// The true argument marks that the source lock is the one that failed; the target
				// path passes false.
				return hasFailed(sourceLocks, true, job, sourceItem, lockItem);
			}
			else
			{
				// Stored before the target is tried, so cleanup can release the source lock even
				// if nothing more is stored.
				this.locks = sourceLocks;
			}

			if (sourceObject.getTargetVid() != null)
			{
				VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

				// The target lock is bound to the current thread and always exclusive, with the
				// same owner and reason as the source lock.
				LockSourceItemForProcessingRequest lockRequest = new LockSourceItemForProcessingRequest()//
						.setLockOwner(lockOwner)//
						.setSourceObject(targetItem)//
						.setBindToThread(true)//
						.setExclusive(true)//
						.setLockReason(LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN);

				targetLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(lockRequest);

				lockItem = targetItem;
			}

			if (targetLocks == null)
			{
				// No target vid means no target lock, so the source lock alone is enough.
				return RunJobObjectActionResponse.succeeded();
			}
			else if (targetLocks.areAllGranted())
			{
				// both locks granted
				this.locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);
				return RunJobObjectActionResponse.succeeded();
			}
			else
			{
				// source vid acquired but target not
				lockService.unlock(sourceLocks);
				// The source lock is released before reporting, so a failed target does not leave
				// the source held.
				return hasFailed(targetLocks, false, job, sourceItem, lockItem);
			}

		}
		catch (Throwable t)
		{
			alerter.error(t);
			// Releases whatever of the two lock sets was obtained before the error, then fails in
			// a way that may be retried.
			cleanupLocks(sourceLocks, targetLocks);
			return RunJobObjectActionResponse.failed(t).setCanRetry(true);
		}
	}

}
