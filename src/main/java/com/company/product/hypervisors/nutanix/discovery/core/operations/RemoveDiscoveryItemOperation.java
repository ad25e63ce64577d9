/*
 * Deletes the records held under a Nutanix discovery item inside one gr.write block. For each of
 * the item's clusters it removes that cluster's VMs and hosts, then the containers of all those
 * clusters through StorageContainerService, then the item's networks, and the clusters last. This
 * order removes the rows that point at a cluster through their cluster column before the cluster
 * itself. An item that no longer reattaches is skipped, and any failure is wrapped in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of a Nutanix discovery item with everything recorded under it: VMs, hosts, storage
 * containers and networks of its clusters, and the clusters.
 */
@Component("NutanixRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NutanixDiscoveryItem> {

    @Autowired
    private StorageContainerService storageContainerService;

    @Override
    protected void removeDiscoveryItemContents(final NutanixDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                NutanixDiscoveryItem di = gr.reattach(discoveryItem);
                // The item is already gone, so there is nothing left to remove.
                if (di == null) {
                    return;
                }
                List<NutanixCluster> clusters = gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_DI, di);
                for (NutanixCluster cluster : clusters) {
                    gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_CLUSTER, cluster));
                    gr.remove(gr.getMultipleByAttribute(NutanixHost.class, null, NutanixHost.COLUMN_CLUSTER, cluster));
                }
                // Gets the whole cluster list at once, while the clusters still exist.
                storageContainerService.removeByCluster(clusters);
                gr.remove(gr.getMultipleByAttribute(Network.class, null, Network.COLUMN_DI, di));
                gr.remove(clusters);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
