/*
 * Powers off one machine of a site recovery item for its subclasses, which choose the machine
 * through getVmVid and may relax isRequired. run returns skipped, in this order, when the item is
 * a test, when the item context marks the replica as failed over, when no machine is found, or
 * when it is already off. Only then does powerOff ask the hypervisor discovery service for a
 * graceful shutdown and, if that throws, a hard power-off. A failed power-off fails the item as
 * retryable, or, when not required, lets the item succeed with the error as its reason.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;
import com.company.product.utils.Utils;

/**
 * Powers one machine of a site recovery item off: the guest is shut down, and when that fails the
 * power is cut. A test never powers anything off; a machine not in the inventory or already off is
 * skipped.
 */
public abstract class AbstractPowerOffVm extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * The vid of the machine to power off.
     */
    protected abstract String getVmVid(RunSiteRecoveryActionItemRequest request);

    /**
     * Whether the item fails when the machine cannot be powered off (else it goes on).
     */
    protected boolean isRequired(RunSiteRecoveryActionItemRequest request) {
        // By default the item fails when the power-off throws; subclasses that do not override
        // this keep that.
        return true;
    }

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // The failed-over flag is read from the context that the item's steps share; when it
            // is set, nothing is powered off.
            if (request.isTestMode() || request.getActionItemContext().isReplicaFailedOver()) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            VirtualMachine vm = getVm(getVmVid(request));
            if (vm == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            if (vm.getPowerState() == VmSummaryProvider.POWER_STATE.OFF) {
                return RunSiteRecoveryActionItemResponse.skipped(vm.getName() + " is powered off already.");
            }
            try {
                powerOff(vm);
                return RunSiteRecoveryActionItemResponse.succeeded();
            } catch (Throwable t) {
                alerter.error(t);
                if (!isRequired(request)) {
                    // The power-off is optional here, so the item succeeds and carries the error
                    // text as its reason.
                    return RunSiteRecoveryActionItemResponse.succeeded().setReason(Utils.getDescription(t));
                }
                return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    protected void powerOff(VirtualMachine vm) throws Exception {
        try {
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                    .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.OFF).setGraceful(true));
        } catch (Exception e) {
            alerter.info("graceful shutdown of " + vm.getName() + " failed (" + Utils.getDescription(e) + "), powering it off");
            hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                    .setVirtualMachine(vm).setPowerState(VmSummaryProvider.POWER_STATE.OFF).setGraceful(false));
        }
    }
}
