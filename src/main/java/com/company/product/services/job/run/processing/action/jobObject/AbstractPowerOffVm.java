package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

/**
 * Powers one machine of the job object off: the guest is shut down, and when that fails the
 * power is cut. A machine not in the inventory or already off is skipped.
 */
public abstract class AbstractPowerOffVm extends AbstractReplicaVmAction implements SupportsMainJoRun {

    protected abstract String getVmVid(JobObjectRunContext context);

    /**
     * Whether the job object fails when the machine cannot be powered off (else it goes on).
     */
    protected boolean isRequired(JobObjectRunContext context) {
        return true;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            VirtualMachine vm = getVm(getVmVid(context));
            if (vm == null) {
                return RunJobObjectActionResponse.skipped();
            }
            if (vm.getPowerState() == VmSummaryProvider.POWER_STATE.OFF) {
                return RunJobObjectActionResponse.skipped(vm.getName() + " is powered off already.");
            }
            try {
                powerOff(vm);
                return RunJobObjectActionResponse.succeeded();
            } catch (Throwable t) {
                alerter.error(t);
                if (!isRequired(context)) {
                    return RunJobObjectActionResponse.succeeded().setReason(t);
                }
                return RunJobObjectActionResponse.failed(t).setCanRetry(true);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
