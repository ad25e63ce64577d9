package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * What hypervisor collectors share: listing through {@link #listChildren}, paths through the view's
 * parent relation ({@link #getCustomHierarchicalProvider}), the details of discovery items
 * ({@link #convertToDIDto} and {@link #convertSpecificDetail}), and {@link InventoryCollectContext}
 * for building trees.
 */
public abstract class AbstractInventoryCollector implements InventoryCollector {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Lazy
    protected InventoryNodeService inventoryNodeService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Override
    public Collection<? extends HasTypeId> getListArtificialTypes() {
        return Collections.emptyList();
    }

    // ---------------------------------------------------------------- listing

    /**
     * Lists the children of the node (or, with no valid node id, the items of the included types):
     * the children of the node {@link #listChildren} returns, in a list the caller may extend.
     */
    @Override
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        try {
            Set<String> includeTypes = request.getIncludeTypes() == null ? new HashSet<>() : new HashSet<>(request.getIncludeTypes());
            Set<String> excludeTypes = request.getExcludeTypes() == null ? new HashSet<>() : new HashSet<>(request.getExcludeTypes());
            InventoryNode node = listChildren(request.getNodeId(), request.getNodeType(), includeTypes, excludeTypes,
                    request.getSelectedItems(), request.getAdditionalFilters());
            return node == null || node.getChildren() == null ? new ArrayList<>() : new ArrayList<>(node.getChildren());
        } catch (InventoryCollectorException e) {
            throw e;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The node of this id and type with its children (those of the included types and none of the
     * excluded ones); with no valid id, an artificial root whose children are the items of the
     * included types.
     */
    protected abstract InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
            @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception;

    /**
     * Whether items of the type are to be listed: among the included types (when any are given) and
     * not among the excluded ones.
     */
    protected boolean canInclude(HasTypeId type, @N Set<String> includeTypes, @N Set<String> excludeTypes) {
        String typeName = type.getTypeName();
        boolean included = includeTypes == null || includeTypes.isEmpty() || includeTypes.contains(typeName);
        boolean excluded = excludeTypes != null && excludeTypes.contains(typeName);
        return included && !excluded;
    }

    // ---------------------------------------------------------------- paths

    /**
     * The parent relation of the view; by default an item's own parent, with the discovery items left
     * out unless {@code considerDiscoverItem}.
     */
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(ApiConstants.INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        return item -> {
            Hierarchical parent = item.getParent();
            if (!considerDiscoverItem && parent instanceof DiscoveryItem) {
                return null;
            }
            return parent;
        };
    }

    @Override
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        try {
            String[] vids = request.getVids() == null ? new String[0] : request.getVids();
            CustomHierarchicalProvider provider = getCustomHierarchicalProvider(request.getViewType(), request.isConsiderDiscoveryItem());
            NamePathDto[] paths = new NamePathDto[vids.length];
            for (int i = 0; i < vids.length; i++) {
                NamePathDto path = new NamePathDto().setVid(vids[i]);
                Object item = InventoryUtils.get(gr, vids[i]);
                if (item instanceof Identifiable identifiable) {
                    path.setName(identifiable.getName());
                }
                if (item instanceof Hierarchical hierarchical) {
                    LinkedList<String> ancestorVids = new LinkedList<>();
                    LinkedList<String> ancestorNames = new LinkedList<>();
                    Set<String> seen = new HashSet<>();
                    Hierarchical parent = provider.getParent(hierarchical);
                    while (parent != null) {
                        String parentVid = InventoryTypeService.toVid(parent);
                        if (parentVid == null || !seen.add(parentVid)) {
                            break;
                        }
                        ancestorVids.addFirst(parentVid);
                        ancestorNames.addFirst(parent instanceof Identifiable p ? p.getName() : "");
                        parent = provider.getParent(parent);
                    }
                    path.setPath(ancestorVids.toArray(new String[0])).setNames(ancestorNames.toArray(new String[0]));
                }
                paths[i] = path;
            }
            return paths;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    // ---------------------------------------------------------------- accounts and details

    /**
     * The vid of the discovery item the item of this type and uuid belongs to, or null.
     */
    @Override
    public String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(nodeType);
            Class<?> clazz = typeInfo.getClazz();
            if (clazz == null || uuid == null || !IdentifiableUuid.class.isAssignableFrom(clazz)) {
                return null;
            }
            Object item = gr.getByUuid(clazz, uuid);
            if (item instanceof DiscoveryItem di) {
                return InventoryTypeService.toVid(di);
            }
            DiscoveryItem di = item instanceof Hierarchical hierarchical ? CommonUtils.getDiscoveryItem(hierarchical) : null;
            return di == null ? null : InventoryTypeService.toVid(di);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException {
        Object item;
        try {
            item = InventoryUtils.getExisting(gr, dto.getVid());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
        if (!(item instanceof DiscoveryItem di) || !getDiscoveryItemClass().isInstance(item)) {
            throw new InventoryCollectorException("not a discovery item of this type: " + dto.getVid());
        }
        DiscoveryItemDto discoveryItemDto = convertToDIDto(di);
        convertSpecificDetail(discoveryItemDto, dto);
    }

    /**
     * The discovery item class of the collector's hypervisor type.
     */
    protected abstract Class getDiscoveryItemClass();

    /**
     * Copies the type's settings (and, through {@link #convertCommonData}, the common state) of the
     * discovery item into the details.
     */
    protected abstract void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto);

    /**
     * Copies the state every discovery item has.
     */
    protected void convertCommonData(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        dto.setVid(discoveryItem.getVid())
                .setName(discoveryItem.getName())
                .setState(discoveryItem.getState())
                .setStatus(discoveryItem.getStatus())
                .setChangeStatus(discoveryItem.getChangeStatus())
                .setPreventModification(discoveryItem.isPreventModification())
                .setLocked(discoveryItem.isLocked())
                .setWasDiscoveredOnce(discoveryItem.isWasDiscoveredOnce())
                .setWasEdited(discoveryItem.isWasEdited())
                .setProgress(discoveryItem.getProgress())
                .setAlertErrorCode(discoveryItem.getAlertErrorCode())
                .setAlertTitle(discoveryItem.getAlertTitle())
                .setAlertDescription(discoveryItem.getAlertDescription());
    }

    // ---------------------------------------------------------------- tree building

    /**
     * Builds a tree under a root node: each item gets one node, hung under the node of its parent
     * (created on the way up) or under the root when it has no parent in the tree. In a filtered tree
     * (search results) the ancestors shown are only those of found items, and they are opened.
     */
    protected static class InventoryCollectContext {

        private final InventoryNode root;
        private final InventoryNodeService inventoryNodeService;
        private final boolean filtered;
        private final Map<String, InventoryNode> nodes = new HashMap<>();

        public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService) {
            this(root, inventoryNodeService, false);
        }

        public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean filtered) {
            this.root = root;
            this.inventoryNodeService = inventoryNodeService;
            this.filtered = filtered;
            if (root.getVid() != null) {
                nodes.put(root.getVid(), root);
            }
        }

        public boolean isFiltered() {
            return filtered;
        }

        public InventoryNode getRoot() {
            return root;
        }

        /**
         * The node of the item, created (with its ancestors) when it has none yet; the root for no
         * item.
         */
        public InventoryNode getOrCreateNode(@N Object item) throws InventoryNodeFactoryException {
            if (!(item instanceof Identifiable identifiable)) {
                return root;
            }
            String vid = InventoryTypeService.toVid(identifiable);
            InventoryNode node = vid == null ? null : nodes.get(vid);
            if (node != null) {
                return node;
            }
            node = inventoryNodeService.create(identifiable);
            if (vid != null) {
                nodes.put(vid, node);
            }
            Hierarchical parent = item instanceof Hierarchical hierarchical ? hierarchical.getParent() : null;
            InventoryNode parentNode = parent instanceof Identifiable && parent != item ? getOrCreateNode(parent) : root;
            if (filtered && parentNode.getChildren() == null) {
                parentNode.setChildren(new ArrayList<>());
            }
            parentNode.addChild(node);
            return node;
        }

        /**
         * Sorts the nodes and, down the tree, their children: nodes with children first, then by name.
         */
        public void sortContainerNodes(@N List<InventoryNode> list) {
            if (list == null || list.isEmpty()) {
                return;
            }
            Comparator<InventoryNode> comparator = Comparator
                    .comparing((InventoryNode n) -> n.getChildren() == null || n.getChildren().isEmpty())
                    .thenComparing(n -> n.getName() == null ? "" : n.getName(), String.CASE_INSENSITIVE_ORDER);
            try {
                list.sort(comparator);
            } catch (UnsupportedOperationException e) {
                // an immutable (empty) list needs no sorting
            }
            for (InventoryNode node : list) {
                sortContainerNodes(node.getChildren());
            }
        }
    }
}
