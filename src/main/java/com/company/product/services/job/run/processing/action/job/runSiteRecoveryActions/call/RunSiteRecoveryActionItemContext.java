/*
 * Carries the working state of one item in a site recovery action. This covers its progress
 * listener, source info and replication job object, its retry counters and outcome flag, and the
 * power states of the source and replica VMs. It also holds temporary artifacts created along the
 * way, backup-related values, and a class-keyed map of extra state objects. Steps that process the
 * item read and write these fields in turn, so a value set by one step is what a later step sees.
 * Most setters return the context for chaining, but setReplicationJobObject and setSrcInfo return
 * nothing.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class RunSiteRecoveryActionItemContext {
    private ProgressListener progressListener;
    private JobObject replicationJobObject;
    /**
     * Both the retry limit and the current count are given at construction; the class itself never
     * stops counting at the limit.
     */
    private int maxRetryCount;
    private int retryCount;
    private SourceObjectInfo srcInfo;
    /**
     * Starts as true, so an item counts as successful until a step calls setSuccess(false).
     */
    private boolean isSuccess = true;
    /**
     * Set by the failover status check when the item's replica is failed over already: the steps
     * after it leave the replica and the source VM as they are.
     */
    private boolean isReplicaFailedOver;
    private String failoverTargetVid;
    private VmSummaryProvider.POWER_STATE sourceVmPowerState;
    private VmSummaryProvider.POWER_STATE replicaVmPowerState;
    private String temporarySnapshotId;
    private String[] temporarySavePointUuids;
    private String temporaryAmiVid;
    private byte[] backupCustomState;
    private String backupTargetVid;
    private Identifiable backupOriginalInfo;
    private String backupFailoverTargetVid;
    /**
     * Follows the same class-keyed rules as the action context. Only one state object is kept per
     * exact runtime class, a repeated class replaces the earlier entry, and a lookup of an absent
     * class returns null.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);


    public RunSiteRecoveryActionItemContext(
            ProgressListener progressListener,
            SourceObjectInfo srcInfo,
            JobObject replicationJobObject,
            int maxRetryCount,
            int retryCount) {
        this.progressListener = progressListener;
        this.maxRetryCount = maxRetryCount;
        this.retryCount = retryCount;
        this.replicationJobObject = replicationJobObject;
        this.srcInfo = srcInfo;
    }


    public ProgressListener getProgressListener() {
        return progressListener;
    }


    public RunSiteRecoveryActionItemContext setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }


    /**
     * A null argument fails with a NullPointerException on getClass.
     */
    public void addActionState(Object actionState) {
        actionStates.put(actionState.getClass(), actionState);
    }


    /**
     * Removing a class that has no entry leaves the map unchanged.
     */
    public void removeActionState(Class clazz) {
        actionStates.remove(clazz);
    }


    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }


    /**
     * This is a plain increment with no bound check. For example, starting from 0 with a limit of
     * 3, four calls leave the count at 4.
     */
    public void increaseRetryCount() {
        this.retryCount++;
    }


    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        return (T) actionStates.get(stateClass);
    }


    public int getMaxRetryCount() {
        return maxRetryCount;
    }


    public int getRetryCount() {
        return retryCount;
    }


    public JobObject getReplicationJobObject() {
        return replicationJobObject;
    }


    public void setReplicationJobObject(JobObject replicationJobObject) {
        this.replicationJobObject = replicationJobObject;
    }


    public SourceObjectInfo getSrcInfo() {
        return srcInfo;
    }


    public void setSrcInfo(SourceObjectInfo srcInfo) {
        this.srcInfo = srcInfo;
    }


    /**
     * Always returns false; no field backs it.
     */
    public boolean isSkipSwap() {
        return false;
    }

    public boolean isSuccess() {
        return isSuccess;
    }


    public RunSiteRecoveryActionItemContext setSuccess(boolean success) {
        isSuccess = success;
        return this;
    }


    public boolean isReplicaFailedOver() {
        return isReplicaFailedOver;
    }


    public RunSiteRecoveryActionItemContext setReplicaFailedOver(boolean replicaFailedOver) {
        isReplicaFailedOver = replicaFailedOver;
        return this;
    }


    public String getFailoverTargetVid() {
        return failoverTargetVid;
    }


    public RunSiteRecoveryActionItemContext setFailoverTargetVid(String failoverTargetVid) {
        this.failoverTargetVid = failoverTargetVid;
        return this;
    }


    public RunSiteRecoveryActionItemContext setSourceVmPowerState(VmSummaryProvider.POWER_STATE sourceVmPowerState) {
        this.sourceVmPowerState = sourceVmPowerState;
        return this;
    }


    /**
     * Returns true only for ON. An unset (null) state or any other state gives false.
     */
    public boolean isSourceVmPowerOn() {
        return sourceVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }


    public RunSiteRecoveryActionItemContext setReplicaVmPowerState(VmSummaryProvider.POWER_STATE replicaVmPowerState) {
        this.replicaVmPowerState = replicaVmPowerState;
        return this;
    }


    /**
     * Follows the same rule as the source VM: the result is false when the replica's state is
     * unset or is anything other than ON.
     */
    public boolean isReplicaVmPowerOn() {
        return replicaVmPowerState == VmSummaryProvider.POWER_STATE.ON;
    }


    public String getTemporarySnapshotId() {
        return temporarySnapshotId;
    }


    public RunSiteRecoveryActionItemContext setTemporarySnapshotId(String temporarySnapshotId) {
        this.temporarySnapshotId = temporarySnapshotId;
        return this;
    }


    public String[] getTemporarySavePointUuids() {
        return temporarySavePointUuids;
    }


    /**
     * Replaces the whole array, which drops any UUIDs gathered earlier through
     * addTemporarySavePointUuids.
     */
    public RunSiteRecoveryActionItemContext setTemporarySavePointUuids(String[] temporarySavePointUuids) {
        this.temporarySavePointUuids = temporarySavePointUuids;
        return this;
    }


    public RunSiteRecoveryActionItemContext addTemporarySavePointUuids(String[] temporarySavePointUuids) {
        // ArrayUtils.addAll returns a new array with the old entries first and accepts a null on
        // either side. With [a] stored and [b, c] added, the field becomes [a, b, c]. With nothing
        // stored, it becomes a copy of [b, c]. If both sides are null, it stays null.
        this.temporarySavePointUuids = ArrayUtils.addAll(this.temporarySavePointUuids, temporarySavePointUuids);
        return this;
    }


    public String getTemporaryAmiVid() {
        return temporaryAmiVid;
    }


    public RunSiteRecoveryActionItemContext setTemporaryAmiVid(String temporaryAmiVid) {
        this.temporaryAmiVid = temporaryAmiVid;
        return this;
    }


    /**
     * Returns the stored array itself, not a copy, so any change made through it alters the
     * context.
     */
    public byte[] getBackupCustomState() {
        return backupCustomState;
    }


    public RunSiteRecoveryActionItemContext setBackupCustomState(byte[] backupCustomState) {
        this.backupCustomState = backupCustomState;
        return this;
    }


    public String getBackupTargetVid() {
        return backupTargetVid;
    }


    public RunSiteRecoveryActionItemContext setBackupTargetVid(String backupTargetVid) {
        this.backupTargetVid = backupTargetVid;
        return this;
    }


    public Identifiable getBackupOriginalInfo() {
        return backupOriginalInfo;
    }


    public RunSiteRecoveryActionItemContext setBackupOriginalInfo(Identifiable backupOriginalInfo) {
        this.backupOriginalInfo = backupOriginalInfo;
        return this;
    }


    public String getBackupFailoverTargetVid() {
        return backupFailoverTargetVid;
    }


    public RunSiteRecoveryActionItemContext setBackupFailoverTargetVid(String backupFailoverTargetVid) {
        this.backupFailoverTargetVid = backupFailoverTargetVid;
        return this;
    }
}
