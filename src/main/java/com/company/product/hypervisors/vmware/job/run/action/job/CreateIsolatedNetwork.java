package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the job objects of a VMware recovery, flash boot or test failover run, creates the
 * isolated network (a standard virtual switch without uplinks with one port group) on each ESXi
 * host a job object with an adapter mapped to the isolated network is recovered to, and keeps
 * the port group's name on the job object, which connects those adapters to it. A run that maps
 * no adapter there goes on without one. The post run (used by site recovery, which runs the post
 * run of this step) removes it, as VmwareDestroyIsolatedNetwork does for the jobs.
 */
@Component(CreateIsolatedNetwork.BEAN_NAME)
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractIsolatedNetworkAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "VmwareCreateIsolatedNetwork";

    /** Ports of the isolated switch. */
    private static final int NUM_PORTS = 128;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            Map<SourceObject, List<EsxHost>> targets = collect(context.getJob(), false);
            if (targets.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            String portGroup = PORT_GROUP_PREFIX + context.getJob().getId();
            List<Long> done = new ArrayList<>();
            for (Map.Entry<SourceObject, List<EsxHost>> entry : targets.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    String name = displayName(InventoryUtils.get(gr, entry.getKey().getSourceVid()), entry.getKey().getSourceVid());
                    return RunJobActionResponse.failed((Object) ("The target of " + name
                            + " is not an ESXi host, cluster, resource pool or VM, so no isolated network can be created for it.")).setCanRetry(false);
                }
                // Kept before the hosts are changed, so the post run removes what was created even
                // when a later host fails.
                gr.write(() -> {
                    SourceObject local = gr.reattach(entry.getKey());
                    local.setIsolatedNetworkIdentifier(portGroup);
                    gr.save(local);
                });
                for (EsxHost host : entry.getValue()) {
                    if (!done.contains(host.getId())) {
                        create(host, portGroup);
                        done.add(host.getId());
                    }
                }
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /** A switch or port group left by an earlier run of the job is used again. */
    private void create(EsxHost host, String portGroup) throws Exception {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, host, null)) {
            HostNetworkSystem networkSystem = VmwareUtils.createHostSystem(host.getMorId(), si).getHostNetworkSystem();
            HostVirtualSwitchSpec switchSpec = new HostVirtualSwitchSpec();
            switchSpec.setNumPorts(NUM_PORTS);
            try {
                networkSystem.addVirtualSwitch(switchName(portGroup), switchSpec);
            } catch (AlreadyExists e) {
                alerter.info("The isolated switch " + switchName(portGroup) + " exists on " + host.getName());
            }
            HostPortGroupSpec portGroupSpec = new HostPortGroupSpec();
            portGroupSpec.setName(portGroup);
            portGroupSpec.setVswitchName(switchName(portGroup));
            portGroupSpec.setVlanId(0);
            try {
                networkSystem.addPortGroup(portGroupSpec);
            } catch (AlreadyExists e) {
                alerter.info("The isolated network " + portGroup + " exists on " + host.getName());
            }
            alerter.info("The isolated network " + portGroup + " is ready on " + host.getName());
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
