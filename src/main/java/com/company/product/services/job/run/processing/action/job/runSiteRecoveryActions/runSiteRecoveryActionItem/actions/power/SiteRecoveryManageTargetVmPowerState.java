package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Brings the machine the item switched to (the failover target the data copy recorded, else the
 * replica of a failover or the original VM of a failback) to the power state the action's options ask for: powered on unless "power VMs on" is
 * switched off.
 */
@Component("SiteRecoveryManageTargetVmPowerState")
@Scope("prototype")
public class SiteRecoveryManageTargetVmPowerState extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            JobOptions options = getOptions(request);
            if (request.getActionItemContext().isReplicaFailedOver() || options != null && Boolean.FALSE.equals(options.getPowerVmsOn())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            String targetVid = request.getActionItemContext().getFailoverTargetVid();
            if (targetVid == null) {
                // A failback switches back to the original VM, a failover to the replica.
                boolean failback = request.getSiteRecoveryActionWithDetails().getType().name().contains("FAILBACK");
                targetVid = failback ? getSourceVmVid(request) : getReplicaVmVid(request);
            }
            VirtualMachine target = getVm(targetVid);
            if (target == null) {
                return RunSiteRecoveryActionItemResponse.failed("The failover target of " + request.getSiteRecoveryObject().getName() + " is not in the inventory.");
            }
            if (target.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                    .setVirtualMachine(target).setPowerState(VmSummaryProvider.POWER_STATE.ON));
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
