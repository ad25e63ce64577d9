/*
 * Serves the physical machines inventory view: trees of machine groups with their machines, name
 * search, and the machines behind a discovery item, group or machine. It also builds the DTO of a
 * physical discovery item. collect and search both go through tree and node, which walk groups
 * sorted by name and each group's machines sorted by name case-insensitively. The inherited
 * inventoryNodeService turns items into nodes, and the inherited gr loads them. Public entry
 * points run in read-only transactions that do not roll back on failure, and most wrap any
 * Throwable in InventoryCollectorException.
 */
package com.company.product.hypervisors.physical.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.constants.PhysicalConstants.TYPE;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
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
 * The physical machines inventory: the machine groups (Windows, Linux) with their machines, and the DTO of a physical
 * discovery item.
 */
@Component
public class PhysicalInventoryCollector extends AbstractInventoryCollector {

    /**
     * Finds the machine created for a discovery item; the callers here treat a null result as "no
     * machine yet".
     */
    @Autowired
    private PhysicalMachineService physicalMachineService;
    /**
     * Used only by toDto to report whether a discovery item is currently locked.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.PHYSICAL_MACHINES);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(TYPE.PM, TYPE.PM_GROUP, TYPE.PHYSICAL_DISCOVERY_ITEM);
    }

    /**
     * Without a root, every group with its machines; with a group or machine as root, the tree below it.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        // Without a root vid the result is the full unfiltered tree, the same one a search with an
        // empty filter returns. With a root vid it is parsed into a type and id pair and loaded.
        // Only a group or a machine may be the root, and node with a null filter never returns
        // null, so the list then holds exactly one node.
        try {
            if (request.getRootNodeVid() == null) {
                return tree(null);
            }
            Pair<String, Long> root = InventoryTypeService.fromVid(request.getRootNodeVid());
            Identifiable item = InventoryUtils.get(gr, root);
            if (!(item instanceof PhysicalMachineGroup) && !(item instanceof PhysicalMachine)) {
                throw new FeatureNotSupportedException();
            }
            return CollectionUtils.arl(node(item, null));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The groups holding machines whose name contains the filter (case-insensitive), with those machines.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            String filter = request.getFilter();
            // The filter is lowercased with Locale.ROOT so matching does not depend on the
            // server's default locale. For example, "Web" becomes "web" and matches a machine
            // named "prod-WEB-01", whose name node also lowercases. A null or empty filter gives
            // every group, including empty ones.
            return tree(filter == null || filter.isEmpty() ? null : filter.toLowerCase(Locale.ROOT));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // This parse sits outside the try, so an unknown type name escapes as
        // IllegalArgumentException rather than InventoryCollectorException.
        TYPE sourceNodeType = TYPE.valueOf(type);
        try {
            // A bare container node: only its children are returned, never the node itself.
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            switch (sourceNodeType) {
                case PHYSICAL_DISCOVERY_ITEM -> {
                    // A discovery item whose machine does not exist yet yields an empty list
                    // instead of a null child.
                    PhysicalMachine pm = physicalMachineService.getByDi(gr.get(PhysicalDiscoveryItem.class, id));
                    appendTo(rootNode, pm == null ? Collections.emptyList() : CollectionUtils.arl(pm));
                }
                case PM_GROUP -> appendTo(rootNode, machines(gr.get(PhysicalMachineGroup.class, id)));
                case PM -> appendTo(rootNode, CollectionUtils.arl(gr.get(PhysicalMachine.class, id)));
                default -> throw new FeatureNotSupportedException();
            }
            // Falls back to an empty list so callers never receive null.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return PhysicalDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The item must be a PhysicalDiscoveryItem; a ClassCastException from any other kind
            // is wrapped like every other failure.
            return (T) toDto((PhysicalDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The DTO must be the PhysicalDiscoveryItemDto that convertToDIDto builds; the generic
        // port field receives the SSH port.
        PhysicalDiscoveryItemDto physicalDIDto = (PhysicalDiscoveryItemDto) discoveryItem;
        dto.setHost(physicalDIDto.getHost())
                .setUsername(physicalDIDto.getUsername())
                .setPort(physicalDIDto.getSshPort());
        convertCommonData(physicalDIDto, dto);
    }

    /**
     * Machines whose physicalMachineGroup attribute is this group, ordered by name ascending,
     * case-insensitive.
     */
    private List<PhysicalMachine> machines(PhysicalMachineGroup group) {
        return gr.getMultipleByAttribute(PhysicalMachine.class, com.company.product.services.core.dao.Restriction.NAME_ASC_CI,
                "physicalMachineGroup", group);
    }

    /**
     * The node of a group with its machines, or of a machine. With a filter only the matching machines are kept; null
     * when none matches.
     */
    private InventoryNode node(Identifiable item, @N String filter) throws Exception {
        // A group recurses into each of its machines with the same filter and keeps the non-null
        // results in the same order; any other item is matched by its own name.
        if (item instanceof PhysicalMachineGroup group) {
            List<InventoryNode> children = new ArrayList<>();
            for (PhysicalMachine pm : machines(group)) {
                InventoryNode child = node(pm, filter);
                if (child != null) {
                    children.add(child);
                }
            }
            // Without a filter a group is kept even when it has no machines. With a filter, a
            // group with no matching machine becomes null and tree drops it. For example, filter
            // "db" on a group holding "db1" and "web1" gives that group with only db1 below it.
            return filter != null && children.isEmpty() ? null : inventoryNodeService.createWithChildren(group, children);
        }
        // A machine whose name is null never matches a non-null filter, but is kept when there is
        // no filter.
        boolean matches = filter == null || (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(filter));
        return matches ? inventoryNodeService.create(item) : null;
    }

    private List<InventoryNode> tree(@N String filter) throws Exception {
        List<InventoryNode> nodes = new ArrayList<>();
        // Groups come sorted by name, so the result follows that order.
        for (PhysicalMachineGroup group : gr.getAllSortedByName(PhysicalMachineGroup.class)) {
            InventoryNode node = node(group, filter);
            // Null only when a filter removed every machine of the group.
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
            @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        // Either a bare root holding every stored item of the included types, or a node for the
        // item with that id holding its allowed children.
        InventoryNode rootNode;
        // an invalid id lists every stored item of the included types under a bare root
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // A null includeTypes gives an empty root. Types are appended in the order given, so a
            // type listed twice would add its items twice.
            for (String requestedType : includeTypes == null ? Collections.<String>emptySet() : includeTypes) {
                // An unknown name throws IllegalArgumentException; a known type outside these
                // three throws FeatureNotSupportedException.
                switch (TYPE.valueOf(requestedType)) {
                    case PHYSICAL_DISCOVERY_ITEM, PM_GROUP, PM ->
                            appendTo(rootNode, gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(requestedType).getClazz()));
                    default -> throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }
        switch (TYPE.valueOf(type)) {
            case PM_GROUP -> {
                PhysicalMachineGroup group = gr.get(PhysicalMachineGroup.class, id);
                rootNode = inventoryNodeService.createWithChildren(group, new ArrayList<>(5));
                // canInclude, from the base class, decides from the include and exclude sets
                // whether machines may appear below the group.
                if (canInclude(TYPE.PM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, machines(group));
                }
            }
            case PHYSICAL_DISCOVERY_ITEM -> {
                PhysicalDiscoveryItem di = gr.get(PhysicalDiscoveryItem.class, id);
                // Room for one child, since getByDi returns at most a single machine.
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(1));
                PhysicalMachine pm = physicalMachineService.getByDi(di);
                if (pm != null && canInclude(TYPE.PM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, CollectionUtils.arl(pm));
                }
            }
            // A machine is a leaf in this view and never gets children here.
            case PM -> rootNode = inventoryNodeService.createWithChildren(gr.get(PhysicalMachine.class, id), new ArrayList<>(0));
            default -> throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    /**
     * The discovery item must have state info: its status, change status and progress are read
     * without a null check.
     */
    private PhysicalDiscoveryItemDto toDto(PhysicalDiscoveryItem di) {
        boolean locked = lockService.isLocked(di);
        StateInfo si = di.getStateInfo();
        // wasDiscoveredOnce is true unless the change status still reports a pending create;
        // wasEdited is true while a change is pending.
        PhysicalDiscoveryItemDto dto = (PhysicalDiscoveryItemDto) new PhysicalDiscoveryItemDto()
                .setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setConfirmToProceed(di.getConfirmToProceed())
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        // No machine yet leaves both the machine vid and the target vid null.
        PhysicalMachine pm = physicalMachineService.getByDi(di);
        dto.setType(di.getType() == null ? null : di.getType().name())
                .setHost(di.getHost())
                .setSshPort(di.getSshPort())
                .setUsername(di.getUsername())
                .setCredentialVid(di.getCredentialVid())
                .setProxyTransporterVid(di.getProxyTransporterVid())
                .setUseExistingAgent(di.getUseExistingAgent())
                .setPhysicalMachineVid(pm == null ? null : InventoryTypeService.toVid(pm));
        // The target of a discovery item is the machine it produced.
        dto.setTargetVid(dto.getPhysicalMachineVid());
        Alert alert = si.getAlert();
        // Without an alert, the three alert fields stay unset.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * Adds one child node per item, in the collection's order.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
