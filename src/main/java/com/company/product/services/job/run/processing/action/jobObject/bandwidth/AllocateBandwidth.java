package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.bandwidth.core.BandwidthAllocationService;
import com.company.product.services.bandwidth.core.call.AllocateRequest;
import com.company.product.services.bandwidth.core.call.AllocateResponse;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.logging.Alerter;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Asks the bandwidth throttling for the share of bandwidth the job object may use for its data
 * copy. The request is made for the job (rules apply per job or globally), weighted by the number
 * of disks to process and ordered by the run's start and the job object's position. While the
 * share is not granted the job object waits. The granted limit is kept in
 * {@link BandwidthAllocationState} for the data copy; when no rule applies the data copy runs
 * without a limit. The share is given back by {@link #release} when the job object's attempt ends.
 */
@Component(AllocateBandwidth.BEAN_NAME)
@Scope("prototype")
public class AllocateBandwidth extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AllocateBandwidth";

    @Autowired
    private BandwidthAllocationService bandwidthAllocationService;

    private volatile String requestUuid;

    /**
     * The allocation request of a job object, kept in its context until it is released.
     */
    public static class Allocation {

        private final String requestUuid;

        Allocation(String requestUuid) {
            this.requestUuid = requestUuid;
        }

        public String getRequestUuid() {
            return requestUuid;
        }
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobRunContext jobRunContext = context.getParentContext();
        // A retry allocates anew; what an earlier attempt still holds is given back first.
        release(context, bandwidthAllocationService, alerter);
        String uuid = UUID.randomUUID().toString();
        requestUuid = uuid;
        try {
            Job job = jobRunContext.getJob();
            SourceObject sourceObject = context.getSourceObject();
            int position = context.getPriority() == null ? 0 : context.getPriority();
            AllocateRequest allocateRequest = new AllocateRequest()
                    .setTargetVid(InventoryTypeService.toVid(job))
                    .setRequestUuid(uuid)
                    .setPriority(JobObjectRequestPriority.of(jobRunContext.getJobStarted(), position))
                    .setWeight(JobObjectRequestWeight.of(countDisks(sourceObject)));

            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);
            AllocateResponse response;
            try {
                context.addActionState(new Allocation(uuid));
                response = bandwidthAllocationService.allocate(allocateRequest);
            } finally {
                request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
            }

            if (context.isStopped() || getStopListener().isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            Long limit = response.isSkipped() ? null : response.getBandwidthAllocated();
            context.addActionState(new BandwidthAllocationState(limit));
            return RunJobObjectActionResponse.succeeded();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RunJobObjectActionResponse.stopped();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Releases a request still waiting for bandwidth.
     */
    @Override
    public void stop(Object reason) {
        super.stop(reason);
        String uuid = requestUuid;
        if (uuid != null) {
            try {
                bandwidthAllocationService.stop(uuid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Gives back the bandwidth the job object was granted, if any; called by the job object runner
     * when an attempt of the job object ended.
     */
    public static void release(JobObjectRunContext context, BandwidthAllocationService service, Alerter alerter) {
        Allocation allocation = context.getActionState(Allocation.class);
        if (allocation == null) {
            return;
        }
        context.removeActionState(Allocation.class);
        context.removeActionState(BandwidthAllocationState.class);
        try {
            service.stop(allocation.getRequestUuid());
            service.deallocate(allocation.getRequestUuid());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Disks of the source that are not skipped; at least one, so every data copy weighs something.
     */
    private static int countDisks(SourceObject sourceObject) {
        int disks = 0;
        if (sourceObject != null && sourceObject.getComponentMappings() != null) {
            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    disks++;
                }
            }
        }
        return Math.max(1, disks);
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }
}
