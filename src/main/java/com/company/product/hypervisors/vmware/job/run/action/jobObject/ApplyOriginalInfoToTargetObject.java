/*
 * Inside one gr.writeAndReturn, run reattaches the job object and resolves its source VM and
 * target VM. It then writes an OriginalInfo onto the target and saves it. describe builds that
 * info from the live source VM and the job's options, while copy duplicates an info the source
 * already carries so the target holds its own instance. The closure's Boolean decides between
 * succeeded and skipped, and any throwable becomes a retryable failure.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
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
 * Records on the VM a VMware job object made (the replica of a replication, the VM a failover switched to) where it
 * came from: the source VM, its name, resource pool (or host), datastore and folder, and the job's change tracking
 * options. A failback reads it to go back to the original VM under its own name and place. A VM that was itself
 * failed over passes on the original info it carries.
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VmwareApplyOriginalInfoToTargetObject";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER, Job.TYPE.SITE_RECOVERY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            Job job = context.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            boolean applied = gr.writeAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SourceObject sourceObject = gr.reattach(context.getSourceObject());
                    // A failover target id from the run context wins over the job object's own
                    // target. For example, a failover uses the VM it switched to, while a
                    // replication uses its replica.
                    String targetVid = context.getFailoverTargetVid() != null ? context.getFailoverTargetVid() : sourceObject.getTargetVid();
                    // The run is skipped when either id does not resolve to a VMware
                    // VirtualMachine, or when both resolve to the same VM, which would make the VM
                    // describe itself.
                    if (!(InventoryUtils.get(gr, sourceObject.getSourceVid()) instanceof VirtualMachine source)
                            || !(InventoryUtils.get(gr, targetVid) instanceof VirtualMachine target)
                            || InventoryUtils.isSame(source, target)) {
                        return (T) Boolean.FALSE;
                    }
                    // A replication always describes its source afresh. Other job types pass on
                    // any info the source carries, so after a chain of failovers the target still
                    // points to the first original VM.
                    OriginalInfo carried = job.getType() == Job.TYPE.REPLICATION ? null : source.getOriginalInfo();
                    // Options are read from the reattached job rather than from the context's
                    // instance.
                    target.setOriginalInfo(carried != null ? copy(carried) : describe(source, gr.reattach(job).getJobOptions()));
                    gr.save(target);
                    return (T) Boolean.TRUE;
                }
            });
            // The closure returns only TRUE or FALSE, so unboxing here cannot meet a null.
            return applied ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            // Every failure, including an unsupported job type, is reported as retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private static OriginalInfo describe(VirtualMachine source, JobOptions options) {
        // The resource pool is preferred and the host is the fallback. When both are missing, the
        // luVid stays null.
        Identifiable lu = source.getResourcePool() != null ? source.getResourcePool() : source.getHost();
        return new OriginalInfo()
                .setVid(InventoryTypeService.toVid(source))
                .setName(source.getName())
                .setLuVid(lu == null ? null : InventoryTypeService.toVid(lu))
                .setStorageVid(source.getConfigLocation() == null ? null : InventoryTypeService.toVid(source.getConfigLocation()))
                .setFolderVid(source.getFolder() == null ? null : InventoryTypeService.toVid(source.getFolder()))
                .setDifferentialTrackingMode(options.getDifferentialTrackingMode())
                .setDifferentialTrackingFallbackMode(options.getDifferentialTrackingFallbackMode())
                .setDifferentialTrackingFallbackBehavior(options.getDifferentialTrackingFallbackBehavior());
    }

    /**
     * Only these eight fields are carried over to the new instance.
     */
    private static OriginalInfo copy(OriginalInfo info) {
        return new OriginalInfo()
                .setVid(info.getVid())
                .setName(info.getName())
                .setLuVid(info.getLuVid())
                .setStorageVid(info.getStorageVid())
                .setFolderVid(info.getFolderVid())
                .setDifferentialTrackingMode(info.getDifferentialTrackingMode())
                .setDifferentialTrackingFallbackMode(info.getDifferentialTrackingFallbackMode())
                .setDifferentialTrackingFallbackBehavior(info.getDifferentialTrackingFallbackBehavior());
    }
}
