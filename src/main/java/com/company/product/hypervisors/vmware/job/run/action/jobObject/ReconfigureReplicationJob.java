/*
 * Runs as a main job object action of failback and site recovery jobs. It takes the replica from
 * the source object's source vid and the written VM from its target vid. It prefers the
 * replication job object the run context holds and looks one up by target vid only when there is
 * none. In a single write session it switches that job object's source and clears its custom
 * state, but only when the source differs. A rerun after a success therefore saves and logs
 * nothing and still reports success.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a VMware failback returned the replica's data to a VM, points the replication job that
 * keeps the replica at that VM: its job object's source becomes the VM the failback wrote to, and
 * the change tracking state of the old source is dropped (the next replication starts it anew).
 * Without a replication job keeping the replica there is nothing to point.
 */
@Component(ReconfigureReplicationJob.BEAN_NAME)
@Scope("prototype")
public class ReconfigureReplicationJob extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareReconfigureReplicationJob";

    /**
     * Checked first in run; a job of any other type reaches the catch and fails as retryable.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            String replicaVid = sourceObject.getSourceVid();
            String vmVid = sourceObject.getTargetVid();
            // Skipped both when no target vid is set and when the vid resolves to something other
            // than a VMware VM, such as nothing at all.
            if (vmVid == null || !(InventoryUtils.get(gr, vmVid) instanceof VirtualMachine)) {
                return RunJobObjectActionResponse.skipped("no VM was written by the failback");
            }
            JobObject replicationJobObject = context.getReplicationJobObject() != null ? context.getReplicationJobObject()
                    : findReplicationJobObject(replicaVid);
            if (replicationJobObject == null) {
                return RunJobObjectActionResponse.skipped("no replication job keeps " + replicaVid);
            }
            // A one-element array lets the lambda report whether it saved, since a captured local
            // must be effectively final.
            boolean[] changed = new boolean[1];
            gr.write(() -> {
                // Reattached inside the write session so that the setters are persisted by save.
                JobObject jo = gr.reattach(replicationJobObject);
                // An equal source means no save, no custom state reset and no info log.
                if (!vmVid.equals(jo.getSourceVid())) {
                    jo.setSourceVid(vmVid);
                    jo.setCustomState(null);
                    gr.save(jo);
                    changed[0] = true;
                }
            });
            if (changed[0]) {
                alerter.info("replication job object " + replicationJobObject.getId() + " now replicates " + vmVid);
            }
            // Success is reported whether or not anything changed.
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Every failure is retryable, including a failure of the job type check or of the
            // lookup.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The job object of a replication job whose replica is the given VM.
     */
    private JobObject findReplicationJobObject(String replicaVid) throws Exception {
        // Returns the first job object of a REPLICATION job whose target is the replica, or null.
        // Job objects of other job types with the same target are passed over.
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, "targetVid", replicaVid)) {
                    // A job object without a job is skipped rather than dereferenced.
                    if (jo.getJob() != null && jo.getJob().getType() == Job.TYPE.REPLICATION) {
                        return (T) jo;
                    }
                }
                return null;
            }
        });
    }
}
