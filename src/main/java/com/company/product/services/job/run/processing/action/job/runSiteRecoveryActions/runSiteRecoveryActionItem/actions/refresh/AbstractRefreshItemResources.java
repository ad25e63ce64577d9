/*
 * Refreshes, one at a time through the hypervisor discovery service, the machines whose vids a
 * subclass returns from getVids, and checks the stop listener before each one. The vids helper
 * builds that set in argument order, dropping nulls and duplicates. The first refresh that throws
 * ends the loop, so later machines are not refreshed. The service then describes the exception,
 * and only a connection-type description makes the failure retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;
import com.company.product.utils.Utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Re-reads the machines of a site recovery item from their hypervisor before the item works on
 * them, as RefreshJobObjectResources does for a job object. Machines not in the inventory are
 * left out; a failed refresh fails the item, retryable when the hypervisor was not reachable.
 */
public abstract class AbstractRefreshItemResources extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * The vids of the machines to refresh, in refresh order.
     */
    protected abstract Set<String> getVids(RunSiteRecoveryActionItemRequest request);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            for (String vid : getVids(request)) {
                // The stop check runs before each machine, so a stop between refreshes returns
                // stopped without touching the rest.
                if (getStopListener() != null && getStopListener().isStopped()) {
                    return RunSiteRecoveryActionItemResponse.stopped();
                }
                VirtualMachine vm = getVm(vid);
                if (vm == null) {
                    // Machines that getVm cannot find are passed over silently; if none are found,
                    // the step still succeeds.
                    continue;
                }
                try {
                    hypervisorDiscoveryService.refresh(vm, getStopListener());
                } catch (Exception e) {
                    alerter.error(e);
                    DescribeExceptionResponse description = hypervisorDiscoveryService.describeException(vm, Utils.getRootCause(e));
                    // A null description, or any type other than connection, gives canRetry false.
                    boolean canRetry = description != null && description.getType() == DescribeExceptionResponse.EXCEPTION_TYPE.CONNECTION;
                    return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(canRetry);
                }
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // This path sets no canRetry flag, unlike the refresh failure path above.
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight() {
        return 2;
    }

    protected static Set<String> vids(String... vids) {
        // LinkedHashSet keeps first-seen order and drops a repeated vid, so vids("a", null, "a")
        // yields just [a].
        Set<String> result = new LinkedHashSet<>();
        for (String vid : vids) {
            if (vid != null) {
                result.add(vid);
            }
        }
        return result;
    }
}
