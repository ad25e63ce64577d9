package com.company.product.hypervisors.hyperv.job.run.action.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a Hyper-V recovery or flash boot run, removes the isolated networks HypervCreateIsolatedNetwork
 * made for its job objects (the private switch on each of their Hyper-V hosts) and forgets them.
 */
@Component("HypervDestroyIsolatedNetwork")
@Scope("prototype")
public class DestroyIsolatedNetwork extends AbstractIsolatedNetworkAction implements SupportsPostRun {

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return destroyIsolatedNetworks(request);
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
