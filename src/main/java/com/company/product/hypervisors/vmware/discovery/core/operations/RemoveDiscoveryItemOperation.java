/*
 * Deletes every VMware object discovered through one discovery item. Storage snapshot integrations
 * drop their mappings first. One gr.write block then gathers each model type by scanning all
 * objects gr.getAll returns for a matching discovery item id, and removes the types one after
 * another, children before parents. Tags go last, and any failure is rethrown as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of a vCenter or ESXi discovery item with everything discovered through it.
 */
@Component("VmwareRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VmwareDiscoveryItem> {

    @Autowired
    private TagService tagService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Children go before their parents: VMs (with their disks and NICs), I/O filters, resource
     * pools (deepest first), hosts, datastores, datastore clusters, networks, clusters, folders
     * (deepest first), datacenters, the vCenter, then the tags.
     */
    @Override
    protected void removeDiscoveryItemContents(VmwareDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // the storage arrays drop their mappings to the datastores first (they read them by the item)
            for (StorageSnapshotDeviceServiceIntegration array : integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).getIntegrations()) {
                // This runs before and outside the write block, so an integration failure ends the
                // removal before any object is deleted.
                array.removeMappingDevice(discoveryItem);
            }
            gr.write(() -> {
                VmwareDiscoveryItem di = gr.reattach(discoveryItem);
                remove(ofItem(VirtualMachine.class, di));
                List<IoFilter> filters = new ArrayList<>();
                for (IoFilter filter : gr.getAll(IoFilter.class)) {
                    // I/O filters are matched through their cluster's discovery item, so a filter
                    // with no cluster is left in place. They are removed before the clusters they
                    // point at.
                    if (filter.getCluster() != null && same(filter.getCluster().getDiscoveryItem(), di)) {
                        filters.add(filter);
                    }
                }
                remove(filters);
                List<ResourcePool> pools = ofItem(ResourcePool.class, di);
                // Deepest first: a root pool A (depth 0) with child B (1) and grandchild C (2) is
                // removed as C, B, A. List.sort is stable, so pools of equal depth keep their scan
                // order.
                pools.sort(Comparator.comparingInt(RemoveDiscoveryItemOperation::depth).reversed());
                remove(pools);
                remove(ofItem(EsxHost.class, di));
                remove(ofItem(Datastore.class, di));
                remove(ofItem(DatastoreCluster.class, di));
                remove(ofItem(Network.class, di));
                remove(ofItem(Cluster.class, di));
                List<Folder> folders = ofItem(Folder.class, di);
                folders.sort(Comparator.comparingInt(RemoveDiscoveryItemOperation::depth).reversed());
                remove(folders);
                remove(ofItem(Datacenter.class, di));
                remove(ofItem(VirtualCenter.class, di));
            });
            // Tags are removed after the write block, using the original discoveryItem argument.
            tagService.removeByDiscoveryItem(discoveryItem);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Each call scans every object of clazz and returns a new ArrayList, which callers may sort in
     * place.
     */
    private <T extends DiscoveryItemAware<VmwareDiscoveryItem>> List<T> ofItem(Class<T> clazz, VmwareDiscoveryItem di) {
        List<T> result = new ArrayList<>();
        for (T item : gr.getAll(clazz)) {
            if (same(item.getDiscoveryItem(), di)) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean same(VmwareDiscoveryItem a, VmwareDiscoveryItem b) {
        // Compares by id rather than by reference, and a null on either side never matches, so
        // ofItem skips objects without a discovery item.
        return a != null && b != null && a.getId().equals(b.getId());
    }

    /**
     * Counts the parents above the item by following getResourcePool or getFolder until null, so
     * any other type has depth 0.
     */
    private static int depth(Identifiable item) {
        int depth = 0;
        if (item instanceof ResourcePool pool) {
            for (ResourcePool p = pool.getResourcePool(); p != null; p = p.getResourcePool()) {
                depth++;
            }
        } else if (item instanceof Folder folder) {
            for (Folder f = folder.getFolder(); f != null; f = f.getFolder()) {
                depth++;
            }
        }
        return depth;
    }

    /**
     * Items are removed in list order, so the order built above is the order of deletion.
     */
    private void remove(List<?> items) {
        for (Object item : items) {
            gr.remove(item);
        }
    }
}
