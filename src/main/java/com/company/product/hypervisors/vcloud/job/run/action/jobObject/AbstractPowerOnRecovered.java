/*
 * Powers on, once per job object, the VMs a recovery placed in the inventory, when the job's
 * options ask for it. A subclass decides, through getVms, which VMs a recovered target stands for.
 * run reads the target vid from the reattached source object, resolves it, asks getVms for the VMs
 * and sends an ON request for each one not already on. Skipping, a missing target and errors each
 * give a distinct response.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Powers on what a vCloud Director recovery recovered (the job object's target, as the recovery
 * recorded it) when the job powers recovered VMs on.
 */
public abstract class AbstractPowerOnRecovered extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Sends the power state change requests.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * The VMs to power on for the recovered target, or null when the target is not of the kind
     * this step powers on.
     */
    protected abstract List<VirtualMachine> getVms(Object target);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            JobOptions options = context.getJob().getJobOptions();
            // Missing options, or a power-on flag that is null or false, skip the step rather than
            // fail it.
            if (options == null || !Boolean.TRUE.equals(options.getPowerVmsOn())) {
                return RunJobObjectActionResponse.skipped();
            }
            String targetVid = gr.reattach(context.getSourceObject()).getTargetVid();
            // An invalid vid is treated like a target absent from the inventory.
            Object target = ValidationUtils.isValidVid(targetVid) ? InventoryUtils.get(gr, targetVid) : null;
            List<VirtualMachine> vms = target == null ? null : getVms(target);
            // A missing target and a target that getVms does not handle both end here with the
            // same message.
            if (vms == null) {
                return RunJobObjectActionResponse.failed("The recovered target of " + context.getSrcInfo().getName() + " is not in the inventory.");
            }
            for (VirtualMachine vm : vms) {
                // Only VMs whose recorded state is not ON get a request, so a retry after a
                // partial run does not re-request VMs already recorded as on.
                if (vm.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                    hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                            .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.ON));
                }
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any error is alerted and the failure is marked retryable.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
