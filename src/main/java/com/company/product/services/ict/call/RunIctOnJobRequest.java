/*
 * ICT request for a single job, which it holds next to the reason, async flag and stop listener of
 * AbstractIctRequest.
 */
package com.company.product.services.ict.call;

import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.Job;

/**
 * ICT over one job.
 */
public class RunIctOnJobRequest extends AbstractIctRequest {

    private final Job job;

    public RunIctOnJobRequest(Job job, IctService.REASON reason, boolean async) {
        super(reason, async);
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    @Override
    public String toString() {
        // Prints only the job id, not the whole job, and null when no job is set.
        return "RunIctOnJobRequest{job=" + (job == null ? null : job.getId()) + ", reason=" + getReason()
                + ", async=" + isAsync() + '}';
    }
}
