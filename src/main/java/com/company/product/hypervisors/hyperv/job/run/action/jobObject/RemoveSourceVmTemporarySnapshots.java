/*
 * Removes leftover temporary checkpoints from the Hyper-V source VM of a backup or replication
 * job. It first removes the checkpoint whose id the run context holds, then the obsolete Hyper-V
 * volatile objects the volatile object service keeps for the job. A failure of either removal only
 * raises a warning and the action still succeeds; any other error, such as an unsupported job
 * type, ends as a retryable failure.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.dto.VolatileObjectProcessingConfiguration;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy of a Hyper-V VM takes its checkpoint, removes the temporary checkpoints an
 * earlier attempt or run left on the source VM: the one an earlier attempt of this object
 * recorded, and those the plugin reported obsolete for the job. A checkpoint that cannot be
 * removed is only reported; the copy goes on.
 */
@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervRemoveSourceVmTemporarySnapshots";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // A source that is missing from the inventory or is not a VirtualMachine skips the
            // action.
            if (!(InventoryUtils.get(gr, context.getSourceObject().getSourceVid()) instanceof VirtualMachine vm)) {
                // a backup source has no checkpoints
                return RunJobObjectActionResponse.skipped();
            }
            // Null means no temporary checkpoint is recorded for this object, so only the volatile
            // cleanup below runs.
            if (context.getTemporarySnapshotId() != null) {
                try {
                    hypervDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                            .setVirtualMachine(vm)
                            .setAction(DoVmSnapshotActionRequest.ACTION.REMOVE)
                            .setSnapshotId(context.getTemporarySnapshotId()));
                    // Cleared only after the removal call returns, so a failed removal leaves the
                    // id in the context.
                    context.setTemporarySnapshotId(null);
                } catch (Exception e) {
                    // Only a warning: the action goes on and the checkpoint stays in place.
                    alerter.warn(e);
                }
            }
            // Runs whether or not the checkpoint removal above failed, and is limited to Hyper-V
            // volatile objects of this job with the EMPTY processing configuration.
            try {
                volatileObjectService.removeObsoleteVolatileObjectsByJob(job, CollectionUtils.arl(CommonConstants.HvType.HYPERV),
                        VolatileObjectProcessingConfiguration.EMPTY);
            } catch (Exception e) {
                // A failed cleanup is only warned about and does not fail the action.
                alerter.warn(e);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
