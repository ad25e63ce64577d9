package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the job objects of a VMware recovery, flash boot or test failover run, finds the VMs
 * whose network adapters the job maps to the isolated network (a network without uplinks, made
 * for the run and removed after it). A run that maps no adapter there goes on. The vSphere
 * connection of this server cannot create networks on a host, so a run that needs the isolated
 * network fails before any VM is recovered onto a network it must not reach; nothing is created,
 * so the post run has nothing to remove.
 */
@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "VmwareCreateIsolatedNetwork";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            List<String> isolated = findIsolatedObjects(context.getJob());
            if (isolated.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            return RunJobActionResponse.failed((Object) ("The network adapters of " + String.join(", ", isolated)
                    + " are mapped to the isolated network, which cannot be created on the target host.")).setCanRetry(false);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * The names of the job objects with an adapter mapped to the isolated network.
     */
    private List<String> findIsolatedObjects(Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<String> names = new ArrayList<>();
                for (SourceObject sourceObject : jobService.getSourceObjects(gr.reattach(initialJob))) {
                    for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
                        if (!mapping.isSkipped() && InventoryTypeService.isVirtualNic(mapping.getSourceVid())
                                && NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
                            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
                            names.add(source instanceof Identifiable item ? item.getName() : sourceObject.getSourceVid());
                            break;
                        }
                    }
                }
                return (T) names;
            }
        });
    }
}
