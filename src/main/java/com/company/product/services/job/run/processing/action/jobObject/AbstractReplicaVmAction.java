package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the job object steps of replica failover and failback (and of the replication job's
 * checks) that work on the two machines of a replica: the source VM a replication job protects
 * and its replica. A failover or failback job object has the replica as its source (a failback
 * also names the original VM as its target); a replication job object has the protected VM as its
 * source and the replica as its target. When a site recovery item runs the step, the replication
 * job object of the item is on the context and names both machines.
 */
public abstract class AbstractReplicaVmAction extends AbstractJobObjectAction {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * The vid of the replica of the job object, or null when it has none yet.
     */
    protected String getReplicaVmVid(JobObjectRunContext context) {
        JobObject replicationJobObject = getReplicationJobObject(context);
        if (replicationJobObject != null) {
            return replicationJobObject.getTargetVid();
        }
        SourceObject sourceObject = context.getSourceObject();
        return isReplicationJob(context.getJob()) ? sourceObject.getTargetVid() : sourceObject.getSourceVid();
    }

    /**
     * The vid of the protected (original) VM of the job object (a backup's source itself), or null
     * when it is not known.
     */
    protected String getSourceVmVid(JobObjectRunContext context) {
        JobObject replicationJobObject = getReplicationJobObject(context);
        if (replicationJobObject != null) {
            return replicationJobObject.getSourceVid();
        }
        SourceObject sourceObject = context.getSourceObject();
        Job job = context.getJob();
        if (isReplicationJob(job) || job.getType() == Job.TYPE.BACKUP) {
            return sourceObject.getSourceVid();
        }
        if (job.getType() == Job.TYPE.REPLICA_FAILBACK && sourceObject.getTargetVid() != null) {
            return sourceObject.getTargetVid();
        }
        String vid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
        if (vid == null) {
            vid = jobService.getRealtimeReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
        }
        // a site recovery item no replication keeps stands for the protected VM itself
        return vid == null && job.getType() == Job.TYPE.SITE_RECOVERY ? sourceObject.getSourceVid() : vid;
    }

    /**
     * The machine a failover or failback switches to: the target a failover's data copy recorded,
     * else the replica of a failover or the original VM of a failback (an EC2 failback's context
     * holds the failover instance it copies from, not the instance it launched).
     */
    protected String getSwitchTargetVmVid(JobObjectRunContext context) {
        if (context.getFailoverTargetVid() != null && context.getJob().getType() != Job.TYPE.REPLICA_FAILBACK) {
            return context.getFailoverTargetVid();
        }
        return context.getJob().getType() == Job.TYPE.REPLICA_FAILBACK ? getSourceVmVid(context) : getReplicaVmVid(context);
    }

    /**
     * The machine (VM, instance) of the vid, or null when the vid is no machine's or it is not in
     * the inventory.
     */
    protected VirtualMachine getVm(String vid) {
        if (!ValidationUtils.isValidVid(vid)) {
            return null;
        }
        Object item = InventoryUtils.get(gr, vid);
        return item instanceof VirtualMachine vm ? vm : null;
    }

    /**
     * Shuts the guest down, and cuts the power when that fails.
     */
    protected void powerOff(VirtualMachine vm) throws Exception {
        try {
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                    .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.OFF).setGraceful(true));
        } catch (Exception e) {
            alerter.info("graceful shutdown of " + vm.getName() + " failed (" + e.getMessage() + "), powering it off");
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                    .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.OFF).setGraceful(false));
        }
    }

    protected void powerOn(VirtualMachine vm) throws Exception {
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.ON));
    }

    /**
     * Removes a snapshot of the machine through its hypervisor.
     */
    protected void removeSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                .setVirtualMachine(vm).setAction(DoVmSnapshotActionRequest.ACTION.REMOVE).setSnapshotId(snapshotId));
    }

    /**
     * Puts the machine back to a snapshot of it through its hypervisor.
     */
    protected void revertToSnapshot(VirtualMachine vm, String snapshotId) throws Exception {
        hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                .setVirtualMachine(vm).setAction(DoVmSnapshotActionRequest.ACTION.REVERT).setSnapshotId(snapshotId));
    }

    /**
     * Records the replication state of the replica.
     */
    protected void setReplicationState(VirtualMachine replica, VirtualMachine.REPLICATION_STATE state) throws Exception {
        gr.write(() -> {
            VirtualMachine local = gr.reattach(replica);
            local.setReplicationState(state);
            gr.save(local);
        });
    }

    /**
     * The replication (or real-time replication) job object that keeps the job object's replica:
     * the one on the context, else the one whose target is the replica; null when none does.
     */
    protected JobObject findReplicationJobObject(JobObjectRunContext context) throws Exception {
        JobObject jobObject = getReplicationJobObject(context);
        if (jobObject != null) {
            return jobObject;
        }
        String replicaVid = getReplicaVmVid(context);
        if (replicaVid == null) {
            return null;
        }
        JobObject[] found = new JobObject[1];
        gr.read(() -> {
            for (JobObject candidate : gr.getMultipleByAttribute(JobObject.class, null, "targetVid", replicaVid)) {
                Job.TYPE type = candidate.getJob() == null ? null : candidate.getJob().getType();
                if (found[0] == null && (type == Job.TYPE.REPLICATION || type == Job.TYPE.REAL_TIME_REPLICATION)) {
                    found[0] = candidate;
                }
            }
        });
        return found[0];
    }

    private JobObject getReplicationJobObject(JobObjectRunContext context) {
        JobObject jobObject = context.getReplicationJobObject();
        return jobObject == null ? null : gr.reattach(jobObject);
    }

    private static boolean isReplicationJob(Job job) {
        return job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.REAL_TIME_REPLICATION;
    }
}
