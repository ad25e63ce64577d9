/*
 * Takes the locks for an Oracle RMAN database recovery job. It validates the job and source types,
 * then locks the source database and its discovery item one after the other under the job's lock
 * owner. If an item cannot be fully granted or an error occurs, every container already held is
 * released before a failure is returned, so the caller sees all of the locks or none. On success
 * the held containers are merged into the inherited locks field.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(OracleRmanRecoveryLockResources.BEAN_NAME)
@Scope("prototype")
public class OracleRmanRecoveryLockResources extends AbstractLockResources
{

	public static final String BEAN_NAME = "OracleRmanRecoveryLockResources";

	/**
	 * Only recovery jobs on a database source pass the checks; a backup job or another source type
	 * is rejected.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_ORACLE_DATABASE);

	private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils.set(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE);

	@Override
	public RunJobObjectActionResponse run(final RunJobObjectActionRequest request)
	{
		final JobObjectRunContext jobObjectRunContext = request.getContext();
		final Job job = jobObjectRunContext.getJob();
		SourceObject sourceObject = jobObjectRunContext.getSourceObject();
		// A rejected job or source type is reported as a non-retryable failure, while errors
		// during locking below are reported as retryable.
		try
		{
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			this.assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);
		} catch (Throwable t)
		{
			this.alerter.error(t);
			return RunJobObjectActionResponse.failed().setCanRetry(false).setReason(t);
		}

		final List<LockContainer> lockingContainer = new ArrayList<>();
		final LockOwner lockOwner = LockOwner.create(job);
		try
		{
			// lock the oracle database and its discovery item
			List<Identifiable> lockItems = this.buildLockItem(sourceObject);

			LockContainer lockContainer;
			// Order matters for release. For example, if the database lock is granted and the
			// discovery item lock is not, the list holds only the database container, and that
			// container is unlocked before the failure response is built. The container that was
			// not granted never enters the list, so unlockContainer is not called on it.
			for (Identifiable lockItem : lockItems)
			{
				lockContainer = this.lock(lockItem, jobObjectRunContext, lockOwner);
				if (this.cannotGranted(lockContainer))
				{
					this.unlockContainer(lockingContainer);
					return this.buildFailedResponse(lockContainer, job, sourceObject);
				} else
				{
					lockingContainer.add(lockContainer);
				}
			}

		} catch (Throwable t)
		{
			// Releases whatever was granted before the error, then reports a retryable failure
			// with the throwable as reason.
			this.alerter.error(t);
			this.unlockContainer(lockingContainer);
			return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(t);
		}
		// Reached only when every item was granted, so the merge gets one container per lock item.
		this.locks = this.mergeSuccessfulLockItems(lockingContainer);
		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * Reloads the database from inventory by its vid and passes it as both item arguments of the
	 * inherited failure builder.
	 */
	private RunJobObjectActionResponse buildFailedResponse(final LockContainer lockContainer, Job job,
			SourceObject sourceObject)
	{
		OracleRmanDatabase oracleRmanDatabase = this.getOracleRmanDatabase(sourceObject.getSourceVid());
		return this.hasFailed(lockContainer, true, job, oracleRmanDatabase, oracleRmanDatabase);
	}

	private OracleRmanDatabase getOracleRmanDatabase(final String sourceVid)
	{
	    return InventoryUtils.getExisting(gr, sourceVid);
	}

	/**
	 * Returns the database first and its discovery item second, which fixes the order in which run
	 * takes the locks.
	 */
	@SuppressWarnings("unchecked")
	private List<Identifiable> buildLockItem(SourceObject sourceObject)
	{
		OracleRmanDatabase sourceItem = this.getOracleRmanDatabase(sourceObject.getSourceVid());
		OracleRmanDiscoveryItem discoveryItem = sourceItem.getDiscoveryItem();
		return Arrays.asList(sourceItem, discoveryItem);
	}

	/**
	 * Locks exclusively or shared as the run context requests, tagging the lock with the recovery
	 * job run reason.
	 */
	private LockContainer lock(final Identifiable lockItem, final JobObjectRunContext jobContext,
			LockOwner lockOwner) throws HypervisorDiscoveryServiceException
	{
		return this.lockSourceItem(jobContext.getJob(), lockOwner,
				lockItem, jobContext.isLockSourceExclusively(),
				LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
	}

	private LockContainer mergeSuccessfulLockItems(final List<LockContainer> lockContainer)
	{
	    return LockContainer.mergeSuccessfulLocks(lockContainer.toArray(
	            new LockContainer[lockContainer.size()]));
	}

	private void unlockContainer(final List<LockContainer> lockingContainer)
	{
		for (LockContainer lockContainer : lockingContainer)
		{
			this.lockService.unlock(lockContainer);
		}
	}

	/**
	 * True when at least one lock in the container was not granted.
	 */
	private boolean cannotGranted(final LockContainer discoveryLockContainer)
	{
		return !discoveryLockContainer.areAllGranted();
	}
}
