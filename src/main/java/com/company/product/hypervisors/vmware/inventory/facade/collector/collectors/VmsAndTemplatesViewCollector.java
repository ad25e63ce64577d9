/*
 * Builds the VMs-and-templates inventory tree and returns it as a list of InventoryNode objects.
 * run picks one of two builders. With no root, the top level holds virtual centers and
 * datacenters, plus VM folders and virtual machines only when a filter is given. With a root, the
 * tree starts at the root's datacenter, holds its VM folders, and adds virtual machines when a
 * filter is given. Both builders pass loaded model objects through processNodes into one
 * InventoryCollectContext, whose getOrCreateNode later supplies the parent node for each virtual
 * machine.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VmsAndTemplatesViewCollector extends AbstractViewCollector {

    public VmsAndTemplatesViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr) {
        super(inventoryNodeService, gr);
    }

    /**
     * A null candidateRoot selects the whole-inventory view; any other root goes to the
     * per-datacenter view, which accepts only DatacenterAware roots.
     */
    @Override
    public List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws InventoryCollectorException {
        if (candidateRoot == null) {
            return collectVmsAndTemplatesView(filter, viewType);
        } else {
            return collectVmsAndTemplatesViewForRoot(candidateRoot, filter, viewType);
        }
    }

    /**
     * Only the datacenter node's children are returned, not the datacenter node itself.
     */
    private List<InventoryNode> collectVmsAndTemplatesViewForRoot(
            Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
                    throws InventoryCollectorException {
        try {
            final boolean isFiltered = filter != null && !filter.isEmpty();
            final boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU.equals(viewType);
            // The FeatureNotSupportedException thrown here is caught below and rethrown wrapped in
            // InventoryCollectorException.
            if (!(candidateRoot instanceof DatacenterAware)) {
                throw new FeatureNotSupportedException();
            }
            // The children list must be mutable because the removeIf below changes it in place.
            InventoryNode root = inventoryNodeService.createWithChildren(
                    ((DatacenterAware) candidateRoot).getDatacenter(), new ArrayList<>(1));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // Process folders
            List<Folder> folders = loadFilteredIf(Folder.class, filter);
            excludeNonVmFolders(folders);
            processNodes(folders, context);
            // After processing, only folder nodes stay directly under the root; each node's type
            // string is compared with the folder type name.
            root.getChildren().removeIf(child -> !child.getType().equals(VmwareConstants.TYPE.VMWARE_FOLDER.getTypeName()));

            // if there is a filter then apply it
            if (isFiltered && !isLuViewMode) {
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                for (VirtualMachine vm : vms) {
                    // A virtual machine with no folder goes under its datacenter instead; if the
                    // context gives no parent node, the virtual machine is left out.
                    Identifiable container = vm.getFolder() != null ? vm.getFolder() : vm.getDatacenter();
                    InventoryNode parentNode = context.getOrCreateNode(container);
                    InventoryNode node = inventoryNodeService.create(vm);
                    if (parentNode != null) {
                        // The shared Collections.emptyList() instance cannot be modified, so it is
                        // replaced with a new ArrayList before addChild, just like a null list;
                        // the check compares by identity.
                        if (parentNode.getChildren() == null
                                || parentNode.getChildren() == (List) Collections.emptyList()) {
                            parentNode.setChildren(new ArrayList<>(5));
                        }
                        parentNode.addChild(node);
                    }
                }
            }

            return root.getChildren();
        } catch (Throwable t) {
            // Catching Throwable wraps every failure, Errors included, in
            // InventoryCollectorException, the only exception this method declares.
            throw new InventoryCollectorException(t);
        }
    }

    private List<InventoryNode> collectVmsAndTemplatesView(@N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws InventoryCollectorException {
        try {
            final boolean isFiltered = filter != null && !filter.isEmpty();
            final boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU.equals(viewType);
            // The root is a bare node with no model object; only its children, starting with the
            // virtual centers and datacenters, are returned.
            InventoryNode root = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // Process vcs and datacenters
            List<VirtualCenter> vcs = loadFilteredIf(VirtualCenter.class, filter);
            List<Datacenter> datacenters = loadFilteredIf(Datacenter.class, filter);
            processNodes(vcs, context);
            processNodes(datacenters, context);

            // if there is a filter then apply it
            if (isFiltered) {
                List<Folder> folders = loadFilteredIf(Folder.class, filter);
                excludeNonVmFolders(folders);
                processNodes(folders, context);
                // vm-lu needs the folders, but not the actual virtual machines
                if (!isLuViewMode) {
                    Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                    for (VirtualMachine vm : vms) {
                        Identifiable container = vm.getFolder() != null ? vm.getFolder() : vm.getDatacenter();
                        InventoryNode parentNode = context.getOrCreateNode(container);
                        InventoryNode node = inventoryNodeService.create(vm);
                        if (parentNode != null) {
                            if (parentNode.getChildren() == null
                                    || parentNode.getChildren() == (List) Collections.emptyList()) {
                                parentNode.setChildren(new ArrayList<>(5));
                            }
                            parentNode.addChild(node);
                        }
                    }
                }
            }
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Filters the given collection in place, so it must be mutable; a null collection is left
     * alone.
     */
    private void excludeNonVmFolders(Collection<Folder> folders) {
        if (folders != null) {
            folders.removeIf(folder -> !folder.isVmFolder());
        }
    }

}
