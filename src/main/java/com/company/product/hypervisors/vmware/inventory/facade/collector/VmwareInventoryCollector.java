/*
 * Serves the VMware inventory views and listings. collect and search pick a view collector by view
 * type and run it: collect passes a root item and search passes a filter. The hosts-and-clusters
 * collector also serves the monitoring tree. getVirtualMachines and listChildren scan every item
 * of a type from the repository, keeping those below the node or directly under it. Failures are
 * rethrown as InventoryCollectorException. Discovery items are converted to DTOs through the
 * VMware discovery facade, and the two VMs-and-templates views place a VM under its folder or
 * datacenter.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.facade.VmwareDiscoveryFacade;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.AbstractViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.HostsClustersViewCollector;
import com.company.product.hypervisors.vmware.inventory.facade.collector.collectors.VmsAndTemplatesViewCollector;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware inventory: each view is built by its view collector (hosts and clusters, VMs and
 * templates); listing and paths follow the parent relation of the discovery model.
 */
@Component
public class VmwareInventoryCollector extends AbstractInventoryCollector {

    /**
     * The types listed, parents before children (the order of a hosts and clusters listing).
     */
    private static final List<TYPE> LISTED_TYPES = CollectionUtils.arl(TYPE.VMWARE_DISCOVERY_ITEM, TYPE.VMWARE_VC,
            TYPE.VMWARE_DATACENTER, TYPE.VMWARE_FOLDER, TYPE.VMWARE_CLUSTER, TYPE.VMWARE_ESX, TYPE.VMWARE_RESOURCE_POOL, TYPE.VM);

    @Autowired
    private HostsClustersViewCollector hostsClustersViewCollector;
    @Autowired
    private VmsAndTemplatesViewCollector vmsAndTemplatesViewCollector;
    @Autowired
    @Lazy
    private VmwareDiscoveryFacade vmwareDiscoveryFacade;

    /**
     * Each view listed here has a case in getViewCollector.
     */
    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        // The monitoring tree is the VMware compute tree (vCenters, datacenters, clusters, hosts).
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.VMWARE_HOSTS_CLUSTERS, INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES,
                INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU, INVENTORY_VIEW_TYPE.MONITORING_INVENTORY_TREE_VIEW);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // The same list instance is returned on each call.
        return LISTED_TYPES;
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // With no root vid, the view collector gets a null root.
            Identifiable root = request.getRootNodeVid() == null ? null : InventoryUtils.get(gr, request.getRootNodeVid());
            return getViewCollector(request.getViewType()).run(root, null, request.getViewType());
        } catch (InventoryCollectorException e) {
            throw e;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            // A search starts from no root and narrows by the request's filter.
            return getViewCollector(request.getViewType()).run(null, request.getFilter(), request.getViewType());
        } catch (InventoryCollectorException e) {
            throw e;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    private AbstractViewCollector getViewCollector(INVENTORY_VIEW_TYPE viewType) throws FeatureNotSupportedException {
        switch (viewType) {
            case VMWARE_HOSTS_CLUSTERS:
            case MONITORING_INVENTORY_TREE_VIEW:
                return hostsClustersViewCollector;
            case VMWARE_VMS_TEMPLATES:
            case VMWARE_VMS_TEMPLATES_LU:
                return vmsAndTemplatesViewCollector;
            default:
                // Any view type without a case here is rejected.
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * The VMs below the node (the VM itself for a VM).
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(type);
            Identifiable node = (Identifiable) gr.get(typeInfo.getClazz(), id);
            List<InventoryNode> result = new ArrayList<>();
            // For a VM node the result is that VM alone; its parents are not scanned.
            if (node instanceof VirtualMachine vm) {
                result.add(inventoryNodeService.create(vm));
                return result;
            }
            String vid = InventoryTypeService.toVid(node);
            // Otherwise every VM is tested with isBelow against the node's vid. Because the scan
            // is sorted by name, the result comes out in name order.
            for (VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class)) {
                if (HostsClustersViewCollector.isBelow(vm, vid)) {
                    result.add(inventoryNodeService.create(vm));
                }
            }
            return result;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * In the VMs and templates view a VM sits in its VM folder (or its datacenter); elsewhere every
     * item sits under its own parent.
     */
    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        // Views other than the two VMs-and-templates views keep the base provider unchanged.
        CustomHierarchicalProvider own = super.getCustomHierarchicalProvider(viewType, considerDiscoverItem);
        if (viewType != INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES && viewType != INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU) {
            return own;
        }
        // A folder is preferred to a datacenter. A VM with neither, and any item that is not a VM,
        // falls back to the base provider's parent.
        return item -> item instanceof VirtualMachine vm && (vm.getFolder() != null || vm.getDatacenter() != null)
                ? (vm.getFolder() != null ? vm.getFolder() : vm.getDatacenter()) : own.getParent(item);
    }

    /**
     * The node with its children (items whose parent it is); with no valid id, a bare root holding
     * every item of the included types.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
            @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        // With no valid id, the root is a bare node with no item. Its children are grouped in
        // LISTED_TYPES order and sorted by name within each type. A null includeTypes lists
        // nothing.
        if (!ValidationUtils.isValidId(id)) {
            // 5 is only an initial capacity; the list grows as items are appended.
            InventoryNode root = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            for (TYPE listed : LISTED_TYPES) {
                if (includeTypes != null && includeTypes.contains(listed.getTypeName()) && canInclude(listed, includeTypes, excludeTypes)) {
                    appendTo(root, gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(listed.getTypeName()).getClazz()));
                }
            }
            return root;
        }
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(type);
        // Types outside LISTED_TYPES are rejected before the repository is read.
        if (typeInfo == null || !LISTED_TYPES.contains(TYPE.valueOf(type))) {
            throw new FeatureNotSupportedException();
        }
        Identifiable node = (Identifiable) gr.get(typeInfo.getClazz(), id);
        InventoryNode rootNode = inventoryNodeService.createWithChildren(node, new ArrayList<>(5));
        String vid = InventoryTypeService.toVid(node);
        // Every allowed type is scanned in LISTED_TYPES order, so the children come grouped by
        // type.
        for (TYPE listed : LISTED_TYPES) {
            if (!canInclude(listed, includeTypes, excludeTypes)) {
                continue;
            }
            List<Identifiable> children = new ArrayList<>();
            for (Object item : gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(listed.getTypeName()).getClazz())) {
                // The parent used here is the item's own getParent, not the view's hierarchical
                // provider. An item with no parent is never a child.
                Hierarchical parent = item instanceof Hierarchical hierarchical ? hierarchical.getParent() : null;
                if (parent != null && Objects.equals(vid, InventoryTypeService.toVid(parent))) {
                    children.add((Identifiable) item);
                }
            }
            appendTo(rootNode, children);
        }
        return rootNode;
    }

    /**
     * One node is created per item, in the order the items are given, and added to the node's
     * children.
     */
    private void appendTo(InventoryNode node, Collection<?> items) throws Exception {
        for (Object item : items) {
            node.addChild(inventoryNodeService.create((Identifiable) item));
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return VmwareDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The DTO is fetched from the facade by the item's id and cast to the caller's type
            // unchecked.
            return (T) vmwareDiscoveryFacade.getDiscoveryItem(((VmwareDiscoveryItem) discoveryItem).getId());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The VMware DTO supplies the type, host, username and port; the common fields are then
        // copied by convertCommonData.
        VmwareDiscoveryItemDto vmwareDto = (VmwareDiscoveryItemDto) discoveryItem;
        dto.setType(vmwareDto.getType())
           .setHost(vmwareDto.getHost())
           .setUsername(vmwareDto.getUsername())
           .setPort(vmwareDto.getPort());
        convertCommonData(vmwareDto, dto);
    }
}
