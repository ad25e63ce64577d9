/*
 * Runs the item step of a start or stop VM action on the site recovery object's source vid. The
 * action type alone decides the direction: the three start types listed mean powered on, and every
 * other type means powered off. A start sends a single power-on request. A stop asks for a
 * graceful shutdown first and cuts the power only if that request throws. Any exception, including
 * one from the hard power-off, fails the item as retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;
import com.company.product.utils.Utils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The item step of a start/stop VM action: powers the item's machine on (start) or off (stop:
 * the guest is shut down, and when that fails the power is cut). A machine already in that state
 * is skipped; one not in the inventory fails the item.
 */
@Component("SiteRecoveryChangeVmPowerState")
@Scope("prototype")
public class SiteRecoveryChangeVmPowerState extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // Start and stop actions act on the object's source vid; the target vid plays no part
            // here.
            String vid = request.getSiteRecoveryObject().getSourceVid();
            VirtualMachine vm = getVm(vid);
            if (vm == null) {
                // Unlike the power-off steps, a missing machine is a failure rather than a skip,
                // and this failure is not marked retryable.
                return RunSiteRecoveryActionItemResponse.failed("The machine " + vid + " is not in the inventory.");
            }
            SiteRecoveryAction.TYPE type = request.getSiteRecoveryActionWithDetails().getType();
            // Any type not among these three gives start = false, so target becomes OFF and the
            // stop path runs.
            boolean start = type == SiteRecoveryAction.TYPE.VMWARE_START_VM || type == SiteRecoveryAction.TYPE.HYPERV_START_VM
                    || type == SiteRecoveryAction.TYPE.AWS_START_INSTANCE;
            VmSummaryProvider.POWER_STATE target = start ? VmSummaryProvider.POWER_STATE.ON : VmSummaryProvider.POWER_STATE.OFF;
            if (vm.getPowerState() == target) {
                // The message uses the lowercased enum name, so ON gives "... is powered on
                // already."
                return RunSiteRecoveryActionItemResponse.skipped(vm.getName() + " is powered " + target.name().toLowerCase() + " already.");
            }
            if (start) {
                // A power-on sends no graceful flag and has no fallback; if it throws, the outer
                // catch handles it.
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest().setVirtualMachine(vm).setPowerState(target));
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            try {
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest().setVirtualMachine(vm).setPowerState(target).setGraceful(true));
            } catch (Exception e) {
                // The graceful shutdown threw, so it is logged as info and the power is then cut
                // with graceful set to false.
                alerter.info("graceful shutdown of " + vm.getName() + " failed (" + Utils.getDescription(e) + "), powering it off");
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest().setVirtualMachine(vm).setPowerState(target).setGraceful(false));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
