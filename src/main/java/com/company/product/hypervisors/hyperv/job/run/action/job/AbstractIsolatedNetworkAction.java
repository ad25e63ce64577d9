package com.company.product.hypervisors.hyperv.job.run.action.job;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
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

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.services.HypervService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The isolated network of a Hyper-V recovery, flash boot or test failover run: a private virtual
 * switch (reaching neither the host nor an external adapter), made on each Hyper-V host a job
 * object is recovered to (or the host of the replica a test failover starts) when the job maps one of its network adapters to the isolated network,
 * and removed after the run. The switch's name is kept on the job object (its isolated network
 * identifier) between the main run and the post run.
 */
public abstract class AbstractIsolatedNetworkAction extends AbstractJobAction {

    static final String SWITCH_PREFIX = "IsolatedNetwork-";

    /**
     * Removes the isolated switch of every job object that has one and forgets it.
     */
    protected RunJobActionResponse destroyIsolatedNetworks(RunJobActionRequest request) {
        try {
            Map<SourceObject, List<HypervHost>> targets = collect(request.getContext().getJob(), true);
            if (targets.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            List<String> failures = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (Map.Entry<SourceObject, List<HypervHost>> entry : targets.entrySet()) {
                String switchName = entry.getKey().getIsolatedNetworkIdentifier();
                int failuresBefore = failures.size();
                for (HypervHost host : entry.getValue()) {
                    String key = host.getId() + "/" + switchName;
                    if (removed.contains(key)) {
                        continue;
                    }
                    try (HypervService service = HypervUtils.createHypervService(gr, host)) {
                        Msvm_VirtualEthernetSwitch isolated = findSwitch(service, switchName);
                        if (isolated != null) {
                            service.getVirtualEthernetSwitchManagementService().destroySystem(isolated.getInstanceId());
                            alerter.info("The isolated network " + switchName + " was removed from " + host.getName());
                        }
                        removed.add(key);
                    } catch (Throwable t) {
                        alerter.error(t);
                        failures.add(host.getName() + ": " + t.getMessage());
                    }
                }
                if (failures.size() == failuresBefore) {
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

    protected static Msvm_VirtualEthernetSwitch findSwitch(HypervService service, String name) {
        for (Msvm_VirtualEthernetSwitch candidate : service.getVirtualEthernetSwitches()) {
            if (candidate.getElementName().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The job objects (those with an adapter mapped to the isolated network, or, with
     * {@code created}, those holding an isolated network) and the Hyper-V hosts of their targets.
     */
    protected Map<SourceObject, List<HypervHost>> collect(Job initialJob, boolean created) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Map<SourceObject, List<HypervHost>> result = new LinkedHashMap<>();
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
     * The host itself, every host of a cluster (a VM may be placed on any of them), or the host
     * of a VM (the replica a test failover starts).
     */
    private List<HypervHost> hostsOf(String targetVid) {
        Object target = targetVid == null ? null : InventoryUtils.get(gr, targetVid);
        if (target instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine vm) {
            target = vm.getHost();
        }
        List<HypervHost> hosts = new ArrayList<>();
        if (target instanceof HypervHost host) {
            hosts.add(host);
        } else if (target instanceof HypervCluster cluster) {
            hosts.addAll(gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_CLUSTER, cluster));
        }
        return hosts;
    }

    protected static String displayName(Object item, String fallback) {
        return item instanceof Identifiable identifiable ? identifiable.getName() : fallback;
    }
}
