/*
 * Removes the records under a Hyper-V discovery item: it gathers the item's clusters and hosts,
 * then deletes each host's VMs, networks and paths, then the hosts, then the clusters. All of this
 * runs in one gr.write closure.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Removal of a Hyper-V discovery item with everything recorded under it: VMs, networks, paths,
 * hosts and the cluster.
 */
@Component("HypervRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<HypervDiscoveryItem> {

    /**
     * Deletes only what hangs under the item; the item itself is not removed here.
     */
    @Override
    protected void removeDiscoveryItemContents(final HypervDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                HypervDiscoveryItem di = gr.reattach(discoveryItem);
                // An item that cannot be reattached has nothing left to remove, so the method
                // returns without error.
                if (di == null) {
                    return;
                }
                List<HypervCluster> clusters = gr.getMultipleByAttribute(HypervCluster.class, null, HypervCluster.COLUMN_DI, di);
                // A mutable copy, because the hosts of each cluster are added next; this takes in
                // cluster hosts that are linked to the cluster rather than to the item.
                List<HypervHost> hosts = new ArrayList<>(gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_DI, di));
                for (HypervCluster cluster : clusters) {
                    hosts.addAll(gr.getMultipleByAttribute(HypervHost.class, null, HypervHost.COLUMN_CLUSTER, cluster));
                }
                // VMs, networks and paths go before the hosts, and the hosts before the clusters,
                // so each record is removed after the records that point to it.
                for (HypervHost host : hosts) {
                    gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_HOST, host));
                    // Networks are matched on the attribute named "host" given as a literal, not
                    // as a column constant.
                    gr.remove(gr.getMultipleByAttribute(Network.class, null, "host", host));
                    gr.remove(gr.getMultipleByAttribute(Path.class, null, Path.COLUMN_HOST, host));
                }
                gr.remove(hosts);
                gr.remove(clusters);
            });
        } catch (Throwable t) {
            // Any failure is wrapped in the removal's HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
