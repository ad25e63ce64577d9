package com.company.product.hypervisors.hyperv.job.run.action.job;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the job objects of a Hyper-V recovery, flash boot or test failover run, creates the
 * isolated network (a private virtual switch) on each Hyper-V host a job object with an adapter
 * mapped to the isolated network is recovered to, and keeps the switch's name on the job object,
 * which connects those adapters to it. A run that maps no adapter there goes on without one. The
 * post run (used by site recovery, which runs the post run of this step) removes it, as
 * HypervDestroyIsolatedNetwork does for the jobs.
 */
@Component("HypervCreateIsolatedNetwork")
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractIsolatedNetworkAction implements SupportsMainRun, SupportsPostRun {

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            Map<SourceObject, List<HypervHost>> targets = collect(context.getJob(), false);
            if (targets.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            String switchName = SWITCH_PREFIX + context.getJob().getId();
            List<Long> done = new ArrayList<>();
            for (Map.Entry<SourceObject, List<HypervHost>> entry : targets.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    String name = displayName(InventoryUtils.get(gr, entry.getKey().getSourceVid()), entry.getKey().getSourceVid());
                    return RunJobActionResponse.failed((Object) ("The target of " + name
                            + " is not a Hyper-V host, cluster or VM, so no isolated network can be created for it.")).setCanRetry(false);
                }
                // Kept before the hosts are changed, so the post run removes what was created even
                // when a later host fails.
                gr.write(() -> {
                    SourceObject local = gr.reattach(entry.getKey());
                    local.setIsolatedNetworkIdentifier(switchName);
                    gr.save(local);
                });
                for (HypervHost host : entry.getValue()) {
                    if (done.contains(host.getId())) {
                        continue;
                    }
                    try (HypervService service = HypervUtils.createHypervService(gr, host)) {
                        // a switch left by an earlier run of the job is used again
                        if (findSwitch(service, switchName) == null) {
                            service.getVirtualEthernetSwitchManagementService().definePrivateSystem(switchName);
                        }
                    }
                    alerter.info("The isolated network " + switchName + " is ready on " + host.getName());
                    done.add(host.getId());
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return destroyIsolatedNetworks(request);
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
