package com.company.product.hypervisors.vmware.job.run.action.job;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.utils.NetworkUtils;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.mo.HostNetworkSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The isolated network of a VMware recovery, flash boot or test failover run: a standard virtual
 * switch without uplinks and its port group, made on each ESXi host a job object is recovered to
 * (or the host of the replica a test failover starts) when the job maps one of its network
 * adapters to the isolated network, and removed after the
 * run. The port group's name is kept on the job object (its isolated network identifier) between
 * the main run and the post run.
 */
public abstract class AbstractIsolatedNetworkAction extends AbstractJobAction {

    static final String PORT_GROUP_PREFIX = "IsolatedNetwork-";
    static final String SWITCH_PREFIX = "vSwitchIsolated-";

    /**
     * Removes the isolated network of every job object that has one and forgets it once it is
     * removed from all its hosts.
     */
    protected RunJobActionResponse destroyIsolatedNetworks(RunJobActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            Map<SourceObject, List<EsxHost>> targets = collect(job, true);
            if (targets.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            List<String> failures = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (Map.Entry<SourceObject, List<EsxHost>> entry : targets.entrySet()) {
                String portGroup = entry.getKey().getIsolatedNetworkIdentifier();
                int failed = failures.size();
                for (EsxHost host : entry.getValue()) {
                    String key = host.getId() + "/" + portGroup;
                    if (removed.contains(key)) {
                        continue;
                    }
                    try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, host, null)) {
                        HostNetworkSystem networkSystem = VmwareUtils.createHostSystem(host.getMorId(), si).getHostNetworkSystem();
                        removeQuietly(() -> networkSystem.removePortGroup(portGroup));
                        removeQuietly(() -> networkSystem.removeVirtualSwitch(switchName(portGroup)));
                        removed.add(key);
                        alerter.info("The isolated network " + portGroup + " was removed from " + host.getName());
                    } catch (Throwable t) {
                        alerter.error(t);
                        failures.add(host.getName() + ": " + t.getMessage());
                    }
                }
                if (failures.size() == failed) {
                    gr.write(() -> {
                        SourceObject local = gr.reattach(entry.getKey());
                        local.setIsolatedNetworkIdentifier(null);
                        gr.save(local);
                    });
                }
            }
            return failures.isEmpty() ? RunJobActionResponse.succeeded()
                    : RunJobActionResponse.failed((Object) ("The isolated network could not be removed from " + String.join(", ", failures)));
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    static String switchName(String portGroup) {
        return SWITCH_PREFIX + portGroup.substring(portGroup.startsWith(PORT_GROUP_PREFIX) ? PORT_GROUP_PREFIX.length() : 0);
    }

    /**
     * The job objects (those with an adapter mapped to the isolated network, or, with
     * {@code created}, those holding an isolated network) and the ESXi hosts of their targets.
     */
    protected Map<SourceObject, List<EsxHost>> collect(Job initialJob, boolean created) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Map<SourceObject, List<EsxHost>> result = new LinkedHashMap<>();
                for (SourceObject sourceObject : jobService.getSourceObjects(gr.reattach(initialJob))) {
                    boolean selected = created ? sourceObject.getIsolatedNetworkIdentifier() != null : mapsToIsolatedNetwork(sourceObject);
                    if (selected) {
                        result.put(sourceObject, hostsOf(sourceObject.getTargetVid()));
                    }
                }
                return (T) result;
            }
        });
    }

    private static boolean mapsToIsolatedNetwork(SourceObject sourceObject) {
        for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
            if (!mapping.isSkipped() && InventoryTypeService.isVirtualNic(mapping.getSourceVid())
                    && NetworkUtils.isIsolatedNetwork(mapping.getTargetNetworkVid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ESXi hosts a VM recovered to the target may run on: the host itself, the hosts of a
     * cluster, or those of a resource pool's host or cluster; for a VM (the replica a test
     * failover starts) its host.
     */
    private List<EsxHost> hostsOf(String targetVid) {
        Object target = targetVid == null ? null : InventoryUtils.get(gr, targetVid);
        if (target instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm) {
            target = vm.getHost();
        }
        if (target instanceof ResourcePool pool) {
            target = pool.getFirstNonResourcePoolParent();
        }
        List<EsxHost> hosts = new ArrayList<>();
        if (target instanceof EsxHost host) {
            hosts.add(host);
        } else if (target instanceof Cluster cluster) {
            hosts.addAll(gr.getMultipleByAttribute(EsxHost.class, null, EsxHost.COLUMN_CLUSTER, cluster));
        }
        return hosts;
    }

    private interface HostCall {
        void run() throws Exception;
    }

    /** A port group or switch that is already gone is not an error. */
    private static void removeQuietly(HostCall call) throws Exception {
        try {
            call.run();
        } catch (MethodFault fault) {
            if (!(fault instanceof com.vmware.vim25.ManagedObjectNotFound)) {
                throw fault;
            }
        }
    }

    protected static String displayName(Object item, String fallback) {
        return item instanceof Identifiable identifiable ? identifiable.getName() : fallback;
    }
}
