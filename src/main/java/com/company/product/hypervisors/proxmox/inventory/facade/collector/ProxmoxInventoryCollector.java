/*
 * Builds the Proxmox inventory tree and the DTO of a Proxmox discovery item. Every tree starts at
 * a discovery item, whose children are its cluster, its directly attached hosts and its pools; a
 * cluster's children are its hosts and a host's children are its VMs. collect and search build
 * that tree recursively through node, and search prunes it with a lowercase name filter.
 * listChildren and getVirtualMachines return a single level of flat nodes made by appendTo.
 * collect, search, getVirtualMachines and convertToDIDto wrap failures inside their try blocks
 * into InventoryCollectorException.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants.TYPE;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Proxmox VE inventory: discovery items, with the cluster of a cluster item, their nodes and the nodes' VMs and the item's pools (the
 * environment view), and the common DTO of a Proxmox discovery item.
 */
@Component
public class ProxmoxInventoryCollector extends AbstractInventoryCollector {

    /**
     * Hosts of a discovery item or cluster.
     */
    @Autowired
    private HostService hostService;
    /**
     * VMs of a host.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * The cluster of a discovery item, or null when it has none.
     */
    @Autowired
    private ClusterService clusterService;
    /**
     * Pools of a discovery item, which show up as leaf nodes in the tree.
     */
    @Autowired
    private PoolService poolService;
    /**
     * Supplies the locked flag of the DTO.
     */
    @Autowired
    private LockService lockService;

    /**
     * Only the environment view is offered.
     */
    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.PROXMOX_ENVIRONMENT);
    }

    /**
     * The four Proxmox types this collector can list; a pool is not among them.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(TYPE.PROXMOX_VM, TYPE.PROXMOX_HOST, TYPE.PROXMOX_CLUSTER, TYPE.PROXMOX_DISCOVERY_ITEM);
    }

    /**
     * Without a root, the whole tree; with a discovery item, cluster or host as root, the tree below it.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // No root means every discovery item, unfiltered.
            if (request.getRootNodeVid() == null) {
                return tree(null);
            }
            Pair<String, Long> root = InventoryTypeService.fromVid(request.getRootNodeVid());
            // A VM has no children to collect and an unknown vid resolves to null; both are
            // rejected as unsupported.
            Identifiable item = InventoryUtils.get(gr, root);
            if (item == null || item instanceof VirtualMachine) {
                throw new FeatureNotSupportedException();
            }
            // With no filter, node never returns null, so the list holds exactly one root.
            return CollectionUtils.arl(node(item, null));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The tree of the items whose name contains the filter (case-insensitive), with the nodes above them.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            String filter = request.getFilter();
            // An empty filter counts as none; lowercasing with the root locale matches how node
            // lowercases names.
            return tree(filter == null || filter.isEmpty() ? null : filter.toLowerCase(Locale.ROOT));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // Parsed before the try, so an unknown type name surfaces as IllegalArgumentException
        // rather than InventoryCollectorException.
        TYPE sourceNodeType = TYPE.valueOf(type);
        try {
            // A bare root collects the VM nodes, and only its children are returned.
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            switch (sourceNodeType) {
                // The VMs are appended host by host, so they come out grouped by host.
                case PROXMOX_DISCOVERY_ITEM -> {
                    for (ProxmoxHost host : hostService.getByDiscoveryItem(gr.get(ProxmoxDiscoveryItem.class, id))) {
                        appendTo(rootNode, virtualMachineService.getByHost(host));
                    }
                }
                case PROXMOX_CLUSTER -> {
                    for (ProxmoxHost host : hostService.getByCluster(gr.get(ProxmoxCluster.class, id))) {
                        appendTo(rootNode, virtualMachineService.getByHost(host));
                    }
                }
                case PROXMOX_HOST -> appendTo(rootNode, virtualMachineService.getByHost(gr.get(ProxmoxHost.class, id)));
                // A single VM gives a list holding just its own node.
                case PROXMOX_VM -> appendTo(rootNode, CollectionUtils.arl(gr.get(VirtualMachine.class, id)));
                default -> throw new FeatureNotSupportedException();
            }
            // Returns an empty list rather than null when the root has no children set.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        // Tells the base collector which stored class holds discovery items.
        return ProxmoxDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((ProxmoxDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        convertCommonData(discoveryItem, dto);
    }

    /**
     * The node of the item with its children: the hosts of an item (through its cluster, if it has one), the VMs
     * of a host. With a filter only the matching items and the nodes above them are kept; null when nothing in
     * the subtree matches.
     */
    private InventoryNode node(Identifiable item, @N String filter) throws Exception {
        // Children are gathered by type; a pool or a VM matches no branch and becomes a leaf.
        List<Identifiable> children = new ArrayList<>();
        if (item instanceof ProxmoxDiscoveryItem di) {
            ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
            if (cluster != null) {
                children.add(cluster);
            }
            children.addAll(hostService.getByDiscoveryItemDirectly(di));
            children.addAll(poolService.getByDiscoveryItem(di));
        } else if (item instanceof ProxmoxCluster cluster) {
            children.addAll(hostService.getByCluster(cluster));
        } else if (item instanceof ProxmoxHost host) {
            children.addAll(virtualMachineService.getByHost(host));
        }
        // Children are built first so that a parent knows whether any descendant survived the
        // filter; every level is still queried even when the filter later drops it.
        List<InventoryNode> childNodes = new ArrayList<>(children.size());
        for (Identifiable child : children) {
            InventoryNode childNode = node(child, filter);
            if (childNode != null) {
                childNodes.add(childNode);
            }
        }
        // Example: with filter "web", a VM "web01" matches; its host "pve1" does not match but
        // keeps a child, so it is kept, and so is the item above it. A VM "db01" on the same host
        // returns null, and a null name never matches.
        boolean matches = filter == null || (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(filter));
        if (!matches && childNodes.isEmpty()) {
            return null;
        }
        return inventoryNodeService.createWithChildren(item, childNodes);
    }

    private List<InventoryNode> tree(@N String filter) throws Exception {
        // One node per discovery item, sorted by name, leaving out items where nothing matches.
        List<InventoryNode> nodes = new ArrayList<>();
        for (ProxmoxDiscoveryItem di : gr.getAllSortedByName(ProxmoxDiscoveryItem.class)) {
            InventoryNode node = node(di, filter);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
            @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        // an invalid id lists every stored item of the included types under a bare root
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // A null include set lists nothing and gives an empty root. Each type must be one of
            // the four Proxmox types: another known type is unsupported, and an unknown name fails
            // in valueOf.
            for (String requestedType : includeTypes == null ? Collections.<String>emptySet() : includeTypes) {
                TYPE targetType = TYPE.valueOf(requestedType);
                switch (targetType) {
                    case PROXMOX_DISCOVERY_ITEM, PROXMOX_CLUSTER, PROXMOX_HOST, PROXMOX_VM ->
                            appendTo(rootNode, gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(requestedType).getClazz()));
                    default -> throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }
        // With a valid id, one level is listed under the item's own node, and each child type
        // appears only when canInclude allows it for the given include and exclude sets.
        switch (TYPE.valueOf(type)) {
            case PROXMOX_DISCOVERY_ITEM -> {
                ProxmoxDiscoveryItem di = gr.get(ProxmoxDiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                if (canInclude(TYPE.PROXMOX_CLUSTER, includeTypes, excludeTypes)) {
                    // A discovery item lists its cluster, if any, and its directly attached hosts;
                    // its pools are not listed here, unlike in node.
                    ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
                    appendTo(rootNode, cluster == null ? Collections.emptyList() : CollectionUtils.arl(cluster));
                }
                if (canInclude(TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
                    appendTo(rootNode, hostService.getByDiscoveryItemDirectly(di));
                }
            }
            case PROXMOX_CLUSTER -> {
                ProxmoxCluster cluster = gr.get(ProxmoxCluster.class, id);
                rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                if (canInclude(TYPE.PROXMOX_HOST, includeTypes, excludeTypes)) {
                    appendTo(rootNode, hostService.getByCluster(cluster));
                }
            }
            case PROXMOX_HOST -> {
                ProxmoxHost host = gr.get(ProxmoxHost.class, id);
                rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                if (canInclude(TYPE.PROXMOX_VM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, virtualMachineService.getByHost(host));
                }
            }
            // A VM is a leaf with an empty child list.
            case PROXMOX_VM -> rootNode = inventoryNodeService.createWithChildren(gr.get(VirtualMachine.class, id), new ArrayList<>(0));
            default -> throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    private DiscoveryItemDto toDto(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        // Builds the common DTO from the item and its state info, reading the hosts and the
        // cluster only to choose the target vid. An item counts as discovered once when its
        // creation is no longer pending, and as edited while a change is pending.
        StateInfo si = di.getStateInfo();
        List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(di);
        ProxmoxCluster cluster = clusterService.getByDiscoveryItem(di);
        // The target is the cluster's vid when there is one, otherwise the first host's, and null
        // with neither; e.g. an item without a cluster whose host lookup returns pve1 then pve2
        // targets pve1.
        DiscoveryItemDto dto = new DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setTargetVid(cluster != null ? InventoryTypeService.toVid(cluster) : hosts.isEmpty() ? null : InventoryTypeService.toVid(hosts.get(0)))
                .setState(DtoHelperService.convertTo(STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setConfirmToProceed(di.getConfirmToProceed())
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        // The alert fields stay unset when the state info has no alert.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        // Adds one flat node per item in the given order, without that item's own children.
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
