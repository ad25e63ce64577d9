package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers the failed-over replica off during a failback, after the first data copy, so that the
 * second copy takes its last changes back to the original VM.
 */
@Component("PowerOffReplicaVm")
@Scope("prototype")
public class PowerOffReplicaVm extends AbstractPowerOffVm {

    @Override
    protected String getVmVid(JobObjectRunContext context) {
        return getReplicaVmVid(context);
    }
}
