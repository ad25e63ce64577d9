package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobSlotService;
import com.company.product.services.job.management.core.call.MergeJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.MergeJobOperation;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Last of the post run: applies the merges of this job with another job that were asked for while
 * it ran and waited in the job's merge slot. A merge whose other job runs now goes back to the slot
 * and is applied after that job's run. The merge operation raises the succeeded or failed event.
 */
@Component(ApplyMergeJobSlot.BEAN_NAME)
@Scope("prototype")
public class ApplyMergeJobSlot extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyMergeJobSlot";

    @Autowired
    private JobSlotService jobSlotService;

    @Autowired
    private MergeJobOperation mergeJobOperation;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        Long jobId = request.getContext().getJob().getId();
        List<MergeJobRequest> merges = jobSlotService.takeMerges(jobId);
        if (merges.isEmpty()) {
            return RunJobActionResponse.skipped();
        }
        Throwable failure = null;
        for (MergeJobRequest merge : merges) {
            Long otherJobId = jobId.equals(merge.getSourceJobId()) ? merge.getTargetJobId() : merge.getSourceJobId();
            try {
                // the other job may run now: then the merge waits for the end of that run
                mergeJobOperation.run(merge.setFromSlot(!isRunning(otherJobId)));
            } catch (Throwable t) {
                alerter.error(t);
                failure = t;
            }
        }
        return failure == null ? RunJobActionResponse.succeeded() : RunJobActionResponse.skipped(Utils.getDescription(failure));
    }

    private boolean isRunning(Long jobId) {
        Job other = gr.get(Job.class, jobId);
        return other != null && jobExecutionService.isRunningNow(other);
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
