package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Builds the "hosts and clusters" inventory view: discovery item, vCenter, datacenter, (host)
 * folder, cluster, host, resource pool and VM, each under the parent its getParent() gives. The
 * monitoring tree is the same view down to the hosts.
 */
@Component
public class HostsClustersViewCollector extends AbstractViewCollector {

    public HostsClustersViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr) {
        super(inventoryNodeService, gr);
    }

    /**
     * With no root, the whole inventory; with a root, only what lies below it. A filter keeps the
     * items whose name contains it, shown with their ancestors.
     */
    @Override
    public List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws InventoryCollectorException {
        try {
            final boolean isFiltered = filter != null && !filter.isEmpty();
            // The monitoring tree counts the compute objects only, so pools and VMs are left out.
            final boolean withVms = !ApiConstants.INVENTORY_VIEW_TYPE.MONITORING_INVENTORY_TREE_VIEW.equals(viewType);
            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl()
                    : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(5));
            root.setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);
            String rootVid = candidateRoot == null ? null : InventoryTypeService.toVid(candidateRoot);

            // Parents are processed before their children, so the nodes keep the load order.
            processBelow(loadFilteredIf(VmwareDiscoveryItem.class, filter), rootVid, context);
            processBelow(loadFilteredIf(VirtualCenter.class, filter), rootVid, context);
            processBelow(loadFilteredIf(Datacenter.class, filter), rootVid, context);
            List<Folder> folders = loadFilteredIf(Folder.class, filter);
            // VM folders belong to the VMs and templates view.
            folders.removeIf(Folder::isVmFolder);
            processBelow(folders, rootVid, context);
            processBelow(loadFilteredIf(Cluster.class, filter), rootVid, context);
            processBelow(loadFilteredIf(EsxHost.class, filter), rootVid, context);
            if (withVms) {
                processBelow(loadFilteredIf(ResourcePool.class, filter), rootVid, context);
                List<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                // Templates belong to the VMs and templates view.
                vms.removeIf(VirtualMachine::isVmTemplate);
                processBelow(vms, rootVid, context);
            }
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Hangs in the items below the root (all items when there is no root; the root itself is not
     * added again).
     */
    private void processBelow(List<? extends Identifiable> items, @N String rootVid, InventoryCollectContext context) throws Exception {
        if (rootVid != null) {
            items.removeIf(item -> !isBelow(item, rootVid));
        }
        processNodes(items, context);
    }

    /**
     * Whether the item's parent chain reaches the item of the vid.
     */
    public static boolean isBelow(Identifiable item, String ancestorVid) {
        Set<Hierarchical> seen = new HashSet<>();
        Hierarchical parent = item instanceof Hierarchical hierarchical ? hierarchical.getParent() : null;
        while (parent != null && seen.add(parent)) {
            if (Objects.equals(ancestorVid, InventoryTypeService.toVid(parent))) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
}
