/*
 * Builds the inventory of discovered items as a five-level tree: discovery items, their
 * organizations, the organizations' VDCs, the VDCs' vApps and the vApps' VMs. The private children
 * method alone decides which items sit below which, and it sorts them by name at each level. The
 * node method recurses through it to build full or filtered trees for collect and search, vms
 * flattens a subtree into its VMs, and listChildren expands a single level. Each public entry
 * point wraps any Throwable in an InventoryCollectorException, including a
 * FeatureNotSupportedException it raises itself. Discovery items are also turned into DTOs, with
 * their lock state taken from the lock service.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.collector;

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
import com.company.product.hypervisors.vcloud.constants.VcloudConstants.TYPE;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.Restriction;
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
 * The Cloud Director inventory: discovery items with their organizations, the organizations' VDCs, the VDCs' vApps
 * and the vApps' VMs (the environment view), and the common DTO of a Cloud Director discovery item.
 */
@Component
public class VcloudInventoryCollector extends AbstractInventoryCollector {

    /**
     * Used only by toDto, to report whether a discovery item is currently locked.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        // Only the environment view is served; the shape of its tree follows from children.
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.VCLOUD_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // Lists every level of the hierarchy, from VMs up to discovery items; listChildren accepts
        // exactly these five type names when no valid id is given.
        return CollectionUtils.arl(TYPE.VCLOUD_VM, TYPE.VCLOUD_VAPP, TYPE.VCLOUD_VDC, TYPE.VCLOUD_ORG, TYPE.VCLOUD_DISCOVERY_ITEM);
    }

    /**
     * Without a root, the whole tree; with a discovery item, organization, VDC or vApp as root, the tree below it.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // No root means the full, unfiltered tree of every discovery item.
            if (request.getRootNodeVid() == null) {
                return tree(null);
            }
            // The vid is split into a type name and an id, which InventoryUtils.get resolves to
            // the stored item.
            Pair<String, Long> root = InventoryTypeService.fromVid(request.getRootNodeVid());
            Identifiable item = InventoryUtils.get(gr, root);
            // A vid that resolves to nothing, or to a VM (which has no children to collect), is
            // rejected and reaches the caller wrapped in an InventoryCollectorException.
            if (item == null || item instanceof VirtualMachine) {
                throw new FeatureNotSupportedException();
            }
            // With a null filter node never returns null, so the result is a one-element list
            // whose node carries the whole subtree below the root.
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
            // An empty filter counts as none. Lowercasing with Locale.ROOT matches how node
            // lowercases item names, so the test is case-insensitive: the filter "Prod" becomes
            // "prod" and matches an item named "MyProduction".
            return tree(filter == null || filter.isEmpty() ? null : filter.toLowerCase(Locale.ROOT));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // An unknown type name throws IllegalArgumentException here, before the try, so it reaches
        // the caller as is rather than wrapped.
        TYPE sourceNodeType = TYPE.valueOf(type);
        try {
            // Each type maps to its stored class; should the lookup give null, vms finds no VM and
            // the result is an empty list.
            Identifiable item = switch (sourceNodeType) {
                case VCLOUD_DISCOVERY_ITEM -> gr.get(VcloudDiscoveryItem.class, id);
                case VCLOUD_ORG -> gr.get(Organization.class, id);
                case VCLOUD_VDC -> gr.get(VirtualDatacenter.class, id);
                case VCLOUD_VAPP -> gr.get(Vapp.class, id);
                case VCLOUD_VM -> gr.get(VirtualMachine.class, id);
                default -> throw new FeatureNotSupportedException();
            };
            // The bare root only holds the result: the VMs are appended to it as a flat list of
            // leaf nodes, in the depth-first name order that vms produces.
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            appendTo(rootNode, vms(item));
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return VcloudDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // Any other implementation of DiscoveryItem fails the cast, and the ClassCastException
            // is wrapped like any other failure.
            return (T) toDto((VcloudDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Only the common discovery item data is copied; nothing beyond it is added for this item
        // type.
        convertCommonData(discoveryItem, dto);
    }

    /**
     * The items directly below one: the organizations of a discovery item, the VDCs of an organization, the vApps
     * of a VDC, the VMs of a vApp.
     */
    private List<? extends Identifiable> children(Identifiable item) {
        // Each query sorts by name case-insensitively, which sets the order of every tree, list
        // and VM result built here.
        if (item instanceof VcloudDiscoveryItem di) {
            return gr.getMultipleByAttribute(Organization.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } else if (item instanceof Organization org) {
            return gr.getMultipleByAttribute(VirtualDatacenter.class, Restriction.NAME_ASC_CI, "organization", org);
        } else if (item instanceof VirtualDatacenter vdc) {
            return gr.getMultipleByAttribute(Vapp.class, Restriction.NAME_ASC_CI, "vdc", vdc);
        } else if (item instanceof Vapp vapp) {
            return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, "vapp", vapp);
        }
        // VMs, and any other item, have no children, which ends the recursion in vms and node.
        return Collections.emptyList();
    }

    /**
     * Gathers the VMs of a subtree depth-first. For example, a discovery item with one
     * organization, one VDC and a vApp holding VMs "b" and "a" yields [a, b], because each level
     * is already name-sorted; a VM passed in yields just itself.
     */
    private List<VirtualMachine> vms(Identifiable item) {
        List<VirtualMachine> result = new ArrayList<>();
        if (item instanceof VirtualMachine vm) {
            result.add(vm);
        } else {
            for (Identifiable child : children(item)) {
                result.addAll(vms(child));
            }
        }
        return result;
    }

    /**
     * The node of the item with the nodes below it. With a filter only the matching items and the nodes above them
     * are kept; null when nothing in the subtree matches.
     */
    private InventoryNode node(Identifiable item, @N String filter) throws Exception {
        // Children are built first, so an item is kept whenever any descendant matches, even if
        // its own name does not.
        List<InventoryNode> childNodes = new ArrayList<>();
        for (Identifiable child : children(item)) {
            InventoryNode childNode = node(child, filter);
            if (childNode != null) {
                childNodes.add(childNode);
            }
        }
        // A null filter matches everything, and an item with a null name never matches a filter.
        // For example, with filter "web", a vApp "Web-Tier" holding VMs "web01" and "db01" keeps
        // only web01 as a child, since db01 neither matches nor has matching children.
        boolean matches = filter == null || (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(filter));
        if (!matches && childNodes.isEmpty()) {
            return null;
        }
        // Leaves come out as nodes with an empty child list.
        return inventoryNodeService.createWithChildren(item, childNodes);
    }

    private List<InventoryNode> tree(@N String filter) throws Exception {
        List<InventoryNode> nodes = new ArrayList<>();
        // The roots are all discovery items in name order; one whose whole subtree misses the
        // filter is dropped rather than returned empty.
        for (VcloudDiscoveryItem di : gr.getAllSortedByName(VcloudDiscoveryItem.class)) {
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
            // A null includeTypes gives an empty root. A name that is not a TYPE constant throws
            // IllegalArgumentException, and a constant outside the five listed throws
            // FeatureNotSupportedException. Valid types append their items flat, each type's items
            // in name order, in the order includeTypes iterates.
            for (String requestedType : includeTypes == null ? Collections.<String>emptySet() : includeTypes) {
                switch (TYPE.valueOf(requestedType)) {
                    case VCLOUD_DISCOVERY_ITEM, VCLOUD_ORG, VCLOUD_VDC, VCLOUD_VAPP, VCLOUD_VM ->
                            appendTo(rootNode, gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(requestedType).getClazz()));
                    default -> throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }
        // A valid id is looked up under the given type name; an id with no stored item is
        // rejected.
        Identifiable item = InventoryUtils.get(gr, new com.company.product.dto.ImmutablePair<>(type, id));
        if (item == null) {
            throw new FeatureNotSupportedException();
        }
        // Only one level is expanded: each kept child is a node without children of its own.
        rootNode = inventoryNodeService.createWithChildren(item, new ArrayList<>(5));
        for (Identifiable child : children(item)) {
            // Children whose type canInclude rejects against includeTypes and excludeTypes are
            // left out.
            if (canInclude(InventoryTypeService.getTypeInfoFromInstance(child).getType(), includeTypes, excludeTypes)) {
                rootNode.addChild(inventoryNodeService.create(child));
            }
        }
        return rootNode;
    }

    private DiscoveryItemDto toDto(VcloudDiscoveryItem di) {
        // The state info supplies status, change status, progress and alert.
        StateInfo si = di.getStateInfo();
        // A discovery item counts as discovered once its change status no longer has a create
        // pending, and as edited while a change is pending.
        DiscoveryItemDto dto = new DiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setConfirmToProceed(di.getConfirmToProceed())
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        // Alert fields are set only when an alert is present; otherwise the DTO leaves them unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * Each item becomes one node with no grandchildren, appended in the order the collection
     * gives.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
