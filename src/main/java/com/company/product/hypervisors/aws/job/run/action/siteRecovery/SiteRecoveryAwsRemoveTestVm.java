package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A test failover or failback of an AWS item launches an instance from the replica to prove it
 * boots; once the item's data copy is done, this removes that test instance (from AWS and the
 * inventory). Outside a test there is no test instance and nothing is removed.
 */
@Component("SiteRecoveryAwsRemoveTestVm")
@Scope("prototype")
public class SiteRecoveryAwsRemoveTestVm extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            if (!request.isTestMode()) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            String testVid = request.getActionItemContext().getFailoverTargetVid();
            VirtualMachine testVm = getVm(testVid);
            if (testVm == null) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(testVm).setCreateVolatileObjectOnFailure(true));
            request.getActionItemContext().setFailoverTargetVid(null);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
