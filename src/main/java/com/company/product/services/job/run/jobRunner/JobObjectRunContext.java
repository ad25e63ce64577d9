/*
 * Holds the per-object state of one job run: the source object being processed, its options
 * (exclusive source lock, swap and unused-block skipping, retry limit, priority), the current
 * execution step, and values that processing steps set for later steps, such as power states,
 * temporary snapshot and savepoint IDs, target VM IDs and locks. Steps exchange arbitrary state
 * objects through a map keyed by the state's class. Stop checks and the job itself come from the
 * parent run context, so a stop of the whole run or of this object's source VID both show up here.
 * Most setters return this for chaining.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.util.lock.model.LockContainer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stores operation related data of a single job object run.
 *
 */
public class JobObjectRunContext {

	private JobRunContext parentContext;
	private SourceObject sourceObject;
	private final SourceObjectInfo srcInfo;
	private JobObject replicationJobObject;
	private boolean lockSourceExclusively;
	private boolean skipSwap;
	private boolean skipUnusedBlocks;
	private int maxRetryCount;
	private int retryCount;
	private Integer priority;
	private JobExecutionStep jobExecutionStep;
	/**
	 * One state object per class: the key is the exact runtime class of the stored object, so a
	 * second object of the same class replaces the first, and a lookup by a superclass or
	 * interface does not find it.
	 */
	private Map<Class, Object> actionStates = new HashMap<>(5);
	private VmSummaryProvider.POWER_STATE sourceVmPowerState;
	private VmSummaryProvider.POWER_STATE replicaVmPowerState;
	private byte[] backupCustomState;
	// ID of the target VM
	private String backupTargetVid;
	/**
	 * Starts as true, and only setSuccess changes it.
	 */
	private boolean isSuccess = true;
	private String temporarySnapshotId;
	private String[] temporarySavePointUuids;
	private String failoverTargetVid;
	// ID of temporary AMI
	private String temporaryAmiVid;
	private boolean skipVmVerification = false;

	/**
	 * Volatile, so a container set by one thread is seen by other threads reading getLocks without
	 * further locking.
	 */
	protected volatile LockContainer locks;

	/**
	 * Full constructor, and retryCount starts at zero.
	 */
	public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean lockSourceExclusively, boolean skipSwap, int maxRetryCount, JobExecutionStep jobExecutionStep, Integer priority, boolean skipUnusedBlocks) {
		this.parentContext = parentContext;
		this.sourceObject = sourceObject;
		this.srcInfo = srcInfo;
		this.lockSourceExclusively = lockSourceExclusively;
		this.skipSwap = skipSwap;
		this.skipUnusedBlocks = skipUnusedBlocks;
		this.maxRetryCount = maxRetryCount;
		this.priority = priority;
		this.retryCount = 0;
		this.jobExecutionStep = jobExecutionStep;
	}

	/**
	 * Shorter constructor: skipSwap stays false, priority stays null and retryCount starts at its
	 * default of zero.
	 */
	public JobObjectRunContext(JobRunContext parentContext, SourceObject sourceObject, SourceObjectInfo srcInfo,
							   boolean lockSourceExclusively, int maxRetryCount, JobExecutionStep jobExecutionStep, boolean skipUnusedBlocks) {
		this.parentContext = parentContext;
		this.sourceObject = sourceObject;
		this.srcInfo = srcInfo;
		this.lockSourceExclusively = lockSourceExclusively;
		this.maxRetryCount = maxRetryCount;
		this.jobExecutionStep = jobExecutionStep;
		this.skipUnusedBlocks = skipUnusedBlocks;
	}

	public boolean isLockSourceExclusively() {
		return lockSourceExclusively;
	}

	/**
	 * Add action state
	 *
	 * @param actionState action state object
	 */
	public void addActionState(Object actionState) {
		// The key comes from getClass(), so passing null throws NullPointerException.
		actionStates.put(actionState.getClass(), actionState);
	}

	/**
	 * Remove the action state of given class
	 *
	 * @param clazz class
	 */
	public void removeActionState(Class clazz) {
		actionStates.remove(clazz);
	}

	/**
	 * Checks if given action state is set
	 *
	 * @param clazz state class
	 * @return {@code true} if state exists
	 */
	public boolean hasActionState(Class clazz) {
		return actionStates.containsKey(clazz);
	}

	/**
	 * Increase retry count by 1
	 */
	public void increaseRetryCount() {
		// Nothing here compares the count with maxRetryCount.
		this.retryCount++;
	}

	/**
	 * Reset retry count to 0
	 */
	public void resetRetryCount() {
		this.retryCount = 0;
	}

	public boolean isStopped() {
		// True when the whole run is stopped or this object's source VID is in the parent's
		// stopped set, and srcInfo must be non-null here. For example, stopping only VID vm-7
		// makes this true for the object with that VID while the other objects of the run keep
		// going.
		return this.parentContext.isStopped() || this.parentContext.isInStoppedSourceVids(this.srcInfo.getVid());
	}

	public JobRunContext getParentContext() {
		return parentContext;
	}

	public Job getJob() {
		return parentContext.getJob();
	}

	public Integer getPriority() {
		return priority;
	}

	@SuppressWarnings("unchecked")
	public <T> T getActionState(Class<T> stateClass) {
		// Returns null when no state is stored under exactly that class. The unchecked cast cannot
		// fail, because addActionState keys each object by its own class.
		return (T) actionStates.get(stateClass);
	}

	public SourceObject getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(SourceObject sourceObject) {
		this.sourceObject = sourceObject;
	}

	public SourceObjectInfo getSrcInfo() {
		return srcInfo;
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public JobExecutionStep getJobExecutionStep() {
		return jobExecutionStep;
	}

	public void setJobExecutionStep(JobExecutionStep jobExecutionStep) {
		this.jobExecutionStep = jobExecutionStep;
	}

	public boolean isSkipSwap() {
		return skipSwap;
	}

	public boolean isSkipUnusedBlocks() {
		return skipUnusedBlocks;
	}

	public JobObjectRunContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
		this.sourceVmPowerState = sourceVmPowerState;
		return this;
	}

	public boolean isSourceVmPowerOn() {
		// False both for an unset (null) state and for any state other than ON.
		return sourceVmPowerState == VmSummaryProvider.POWER_STATE.ON;
	}

	public JobObjectRunContext setReplicaVmPowerState(VmSummaryProvider.POWER_STATE replicaVmPowerState) {
		this.replicaVmPowerState = replicaVmPowerState;
		return this;
	}

	public boolean isReplicaVmPowerOn() {
		return replicaVmPowerState == VmSummaryProvider.POWER_STATE.ON;
	}

	public byte[] getBackupCustomState() {
		return backupCustomState;
	}

	public JobObjectRunContext setBackupCustomState(byte[] backupCustomState) {
		this.backupCustomState = backupCustomState;
		return this;
	}

	public String getBackupTargetVid() {
		return backupTargetVid;
	}

	public JobObjectRunContext setBackupTargetVid(String backupTargetVid) {
		this.backupTargetVid = backupTargetVid;
		return this;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public JobObjectRunContext setSuccess(boolean success) {
		isSuccess = success;
		return this;
	}

	public String getTemporarySnapshotId() {
		return temporarySnapshotId;
	}

	public JobObjectRunContext setTemporarySnapshotId(String temporarySnapshotId) {
		this.temporarySnapshotId = temporarySnapshotId;
		return this;
	}

	/**
	 * Get UUIDs of temporary savepoints.
	 */
	public String[] getTemporarySavePointUuids() {
		return temporarySavePointUuids;
	}

	/**
	 * Set UUIDs of temporary savepoints
	 */
	public JobObjectRunContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
		this.temporarySavePointUuids = temporarySavePointUuids;
		return this;
	}

	/**
	 * Add UUIDs to array of temporary savepoints
	 */
	public JobObjectRunContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
		// Appends to the current array with commons-lang ArrayUtils.addAll, which builds a new
		// array: existing [a] plus [b, c] gives [a, b, c]. If either side is null, the result is a
		// copy of the other, and it is null if both are.
		this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
		return this;
	}

	public JobObject getReplicationJobObject() {
		return replicationJobObject;
	}

	public void setReplicationJobObject(JobObject replicationJobObject) {
		this.replicationJobObject = replicationJobObject;
	}

	public String getFailoverTargetVid() {
		return failoverTargetVid;
	}

	public JobObjectRunContext setFailoverTargetVid(String failoverTargetVid) {
		this.failoverTargetVid = failoverTargetVid;
		return this;
	}

	/**
	 * Get ID of temporary AMI
	 */
	public String getTemporaryAmiVid() {
		return temporaryAmiVid;
	}

	/**
	 * Set ID of temporary AMI
	 */
	public JobObjectRunContext setTemporaryAmiVid(String temporaryAmiVid) {
		this.temporaryAmiVid = temporaryAmiVid;
		return this;
	}

	public LockContainer getLocks() {
		return locks;
	}

	public JobObjectRunContext setLocks(LockContainer locks) {
		this.locks = locks;
		return this;
	}

	public boolean isBackupCopyFromOrToFederatedRepository() {
		// Relies on the state being stored under exactly FederatedBackupCopyState, so an instance
		// of a subclass would not count.
		return getActionState(FederatedBackupCopyState.class) != null;
	}

	public boolean isSkipVmVerification() {
		return skipVmVerification;
	}

	public JobObjectRunContext setSkipVmVerification(final boolean skipVmVerification) {
		this.skipVmVerification = skipVmVerification;
		return this;
	}
}
