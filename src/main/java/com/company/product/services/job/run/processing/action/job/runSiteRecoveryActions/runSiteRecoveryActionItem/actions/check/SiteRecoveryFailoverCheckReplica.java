/*
 * Fails a failover item whose replica cannot be found in the inventory or no longer exists on its
 * host. Only the inventory case is final; the others may be retried.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A failover switches over to the replica as it is, so the replica must be in the inventory and
 * still exist on its host.
 */
@Component("SiteRecoveryFailoverCheckReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCheckReplica extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // Reading the name first means a request without a site recovery object ends in the
            // catch below.
            String name = request.getSiteRecoveryObject().getName();
            VirtualMachine replica = getVm(getReplicaVmVid(request));
            // Missing from the inventory fails without the retry flag.
            if (replica == null) {
                return RunSiteRecoveryActionItemResponse.failed("No replica of " + name + " is in the inventory.");
            }
            // The inventory record alone is not enough: the host is asked whether the VM is still
            // there, and a missing VM is marked retryable.
            if (!hypervisorDiscoveryService.exists(replica)) {
                return RunSiteRecoveryActionItemResponse.failed("The replica " + replica.getName() + " of " + name + " no longer exists on its host.")
                        .setCanRetry(true);
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
