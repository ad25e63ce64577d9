package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Brings the machine the failover or failback switched to (the target the data copy recorded,
 * else the replica of a failover or the original VM of a failback) to the power state the job's
 * options ask for: powered on unless "power VMs on" is switched off.
 */
@Component("ManageTargetVmPowerState")
@Scope("prototype")
public class ManageTargetVmPowerState extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            if (options != null && Boolean.FALSE.equals(options.getPowerVmsOn())) {
                return RunJobObjectActionResponse.skipped();
            }
            VirtualMachine target = getVm(getSwitchTargetVmVid(context));
            if (target == null) {
                return RunJobObjectActionResponse.failed("The target machine of " + context.getSrcInfo().getName() + " is not in the inventory.");
            }
            if (target.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                powerOn(target);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
