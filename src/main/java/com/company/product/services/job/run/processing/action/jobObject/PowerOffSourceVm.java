package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers the protected source VM off. A failover does it when the job's options ask for it
 * ("power source VMs off") and goes on when the source site cannot be reached; a failback must
 * stop the original VM before the replica's data is written back to it.
 */
@Component("PowerOffSourceVm")
@Scope("prototype")
public class PowerOffSourceVm extends AbstractPowerOffVm {

    @Override
    protected String getVmVid(JobObjectRunContext context) {
        return getSourceVmVid(context);
    }

    @Override
    protected boolean isRequired(JobObjectRunContext context) {
        return context.getJob().getType() == Job.TYPE.REPLICA_FAILBACK;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        Job job = request.getContext().getJob();
        JobOptions options = job.getJobOptions();
        if (job.getType() != Job.TYPE.REPLICA_FAILBACK && (options == null || !Boolean.TRUE.equals(options.getPowerSourceVmsOff()))) {
            return RunJobObjectActionResponse.skipped();
        }
        return super.run(request);
    }
}
