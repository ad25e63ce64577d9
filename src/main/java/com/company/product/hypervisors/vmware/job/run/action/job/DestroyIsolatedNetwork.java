package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After a VMware recovery or flash boot run, removes the isolated networks VmwareCreateIsolatedNetwork
 * made for its job objects (port group and switch on each of their ESXi hosts) and forgets them.
 */
@Component("VmwareDestroyIsolatedNetwork")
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
