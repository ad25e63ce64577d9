/*
 * Serves the Hyper-V hosts-and-clusters inventory as whole or partial trees for collect and name
 * search, as one-level child lists, as VM lists per container, and as discovery-item DTOs. Trees
 * come from the recursive node method: a discovery item yields its cluster, if any, and its
 * directly attached hosts; a cluster yields its hosts; a host yields its VMs; and VMs are leaves.
 * The host, VM and cluster services supply these relations, and inventoryNodeService turns each
 * item into a node. The collect, search, VM-list and DTO methods wrap any Throwable raised inside
 * their try in InventoryCollectorException.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.constants.HypervConstants.TYPE;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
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
 * The Hyper-V inventory: discovery items, with the cluster of a cluster item, their hosts and the hosts' VMs (the
 * hosts-and-clusters view), and the DTO of a Hyper-V discovery item.
 */
@Component
public class HypervInventoryCollector extends AbstractInventoryCollector {

    /**
     * Gives the hosts of a discovery item, either all of them or only the directly attached ones,
     * and the hosts of a cluster.
     */
    @Autowired
    private HostService hostService;
    /**
     * Gives the VMs of a host, or only their count.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;
    /**
     * Finds the cluster of a discovery item, or null when it has none.
     */
    @Autowired
    private ClusterService clusterService;
    /**
     * Read only by toDto, to set the locked flag.
     */
    @Autowired
    private LockService lockService;

    @Override
    public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(INVENTORY_VIEW_TYPE.HYPERV_HOSTS_CLUSTERS);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // These are the same four types that listChildren and getVirtualMachines switch on.
        return CollectionUtils.arl(TYPE.HYPERV_VM, TYPE.HYPERV_HOST, TYPE.HYPERV_CLUSTER, TYPE.HYPERV_DISCOVERY_ITEM);
    }

    /**
     * Without a root, the whole tree; with a discovery item, cluster or host as root, the tree below it.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            if (request.getRootNodeVid() == null) {
                return tree(null);
            }
            Pair<String, Long> root = InventoryTypeService.fromVid(request.getRootNodeVid());
            Identifiable item = InventoryUtils.get(gr, root);
            // An unknown vid resolves to null, and a VM has no subtree; both are rejected, and the
            // catch turns that into InventoryCollectorException.
            if (item == null || item instanceof VirtualMachine) {
                throw new FeatureNotSupportedException();
            }
            // The root comes back unfiltered as a one-element list, holding its whole subtree.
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
            // A null or empty filter means no filtering. Otherwise it is lower-cased with
            // Locale.ROOT, the same way node lower-cases names. Example: "HV" becomes "hv" and
            // matches a host named "Hv-01".
            return tree(filter == null || filter.isEmpty() ? null : filter.toLowerCase(Locale.ROOT));
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // The type must be a TYPE constant name; valueOf throws IllegalArgumentException for
        // anything else, before the try.
        TYPE sourceNodeType = TYPE.valueOf(type);
        try {
            // The bare root only gathers the VM nodes; only its child list is returned.
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            switch (sourceNodeType) {
                // Uses getByDiscoveryItem, whereas node and listChildren use
                // getByDiscoveryItemDirectly and reach clustered hosts through the cluster.
                case HYPERV_DISCOVERY_ITEM -> {
                    for (HypervHost host : hostService.getByDiscoveryItem(gr.get(HypervDiscoveryItem.class, id))) {
                        appendTo(rootNode, virtualMachineService.getByHost(host));
                    }
                }
                case HYPERV_CLUSTER -> {
                    for (HypervHost host : hostService.getByCluster(gr.get(HypervCluster.class, id))) {
                        appendTo(rootNode, virtualMachineService.getByHost(host));
                    }
                }
                case HYPERV_HOST -> appendTo(rootNode, virtualMachineService.getByHost(gr.get(HypervHost.class, id)));
                // A VM id gives a one-element list holding that VM's node.
                case HYPERV_VM -> appendTo(rootNode, CollectionUtils.arl(gr.get(VirtualMachine.class, id)));
                default -> throw new FeatureNotSupportedException();
            }
            // The null check keeps the result a list even if the root ends up with no child list.
            return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return HypervDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The cast fails for a discovery item that is not a HypervDiscoveryItem, and the catch
            // wraps that failure. T is unchecked, so the caller's target type must be
            // HypervDiscoveryItemDto or a supertype of it.
            return (T) toDto((HypervDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The incoming DTO must be a HypervDiscoveryItemDto, such as convertToDIDto returns. Its
        // host, username and port are copied before the common fields.
        HypervDiscoveryItemDto hypervDIDto = (HypervDiscoveryItemDto) discoveryItem;
        dto.setHost(hypervDIDto.getHost())
                .setUsername(hypervDIDto.getUsername())
                .setPort(hypervDIDto.getPort());
        convertCommonData(hypervDIDto, dto);
    }

    /**
     * The node of the item with its children: the hosts of an item (through its cluster, if it has one), the VMs
     * of a host. With a filter only the matching items and the nodes above them are kept; null when nothing in
     * the subtree matches.
     */
    private InventoryNode node(Identifiable item, @N String filter) throws Exception {
        List<Identifiable> children = new ArrayList<>();
        if (item instanceof HypervDiscoveryItem di) {
            // The cluster, when present, is added first, so it becomes the first child, ahead of
            // the directly attached hosts.
            HypervCluster cluster = clusterService.getByDiscoveryItem(di);
            if (cluster != null) {
                children.add(cluster);
            }
            children.addAll(hostService.getByDiscoveryItemDirectly(di));
        } else if (item instanceof HypervCluster cluster) {
            children.addAll(hostService.getByCluster(cluster));
        } else if (item instanceof HypervHost host) {
            children.addAll(virtualMachineService.getByHost(host));
        }
        List<InventoryNode> childNodes = new ArrayList<>(children.size());
        for (Identifiable child : children) {
            // Children are resolved first, so a parent whose own name misses the filter is still
            // kept when some descendant matches.
            InventoryNode childNode = node(child, filter);
            if (childNode != null) {
                childNodes.add(childNode);
            }
        }
        // A null name never matches a non-null filter. Example: with filter "web", host "WEB-01"
        // matches, so its discovery item is kept even if the item's own name lacks "web".
        boolean matches = filter == null || (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(filter));
        if (!matches && childNodes.isEmpty()) {
            return null;
        }
        // Only the children that survived the filter are attached.
        return inventoryNodeService.createWithChildren(item, childNodes);
    }

    /**
     * Returns one node per discovery item, in name order, and drops any item whose whole subtree
     * misses the filter; a null filter drops none.
     */
    private List<InventoryNode> tree(@N String filter) throws Exception {
        List<InventoryNode> nodes = new ArrayList<>();
        for (HypervDiscoveryItem di : gr.getAllSortedByName(HypervDiscoveryItem.class)) {
            InventoryNode node = node(di, filter);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Lists one level only: with a valid id, the item's direct children, each kind added only when
     * canInclude admits it for the include and exclude sets.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
            @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;
        // an invalid id lists every stored item of the included types under a bare root
        if (!ValidationUtils.isValidId(id)) {
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // A null includeTypes yields a root with no children.
            for (String requestedType : includeTypes == null ? Collections.<String>emptySet() : includeTypes) {
                TYPE targetType = TYPE.valueOf(requestedType);
                switch (targetType) {
                    // The type service maps each type name to its stored class, so all four types
                    // share one branch; any other name aborts the whole listing.
                    case HYPERV_DISCOVERY_ITEM, HYPERV_CLUSTER, HYPERV_HOST, HYPERV_VM ->
                            appendTo(rootNode, gr.getAllSortedByName(InventoryTypeService.getTypeInfoFromTypeName(requestedType).getClazz()));
                    default -> throw new FeatureNotSupportedException();
                }
            }
            return rootNode;
        }
        switch (TYPE.valueOf(type)) {
            case HYPERV_DISCOVERY_ITEM -> {
                HypervDiscoveryItem di = gr.get(HypervDiscoveryItem.class, id);
                rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                if (canInclude(TYPE.HYPERV_CLUSTER, includeTypes, excludeTypes)) {
                    HypervCluster cluster = clusterService.getByDiscoveryItem(di);
                    // A discovery item without a cluster adds nothing in this step.
                    appendTo(rootNode, cluster == null ? Collections.emptyList() : CollectionUtils.arl(cluster));
                }
                if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
                    appendTo(rootNode, hostService.getByDiscoveryItemDirectly(di));
                }
            }
            case HYPERV_CLUSTER -> {
                HypervCluster cluster = gr.get(HypervCluster.class, id);
                rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
                if (canInclude(TYPE.HYPERV_HOST, includeTypes, excludeTypes)) {
                    appendTo(rootNode, hostService.getByCluster(cluster));
                }
            }
            case HYPERV_HOST -> {
                HypervHost host = gr.get(HypervHost.class, id);
                rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
                if (canInclude(TYPE.HYPERV_VM, includeTypes, excludeTypes)) {
                    appendTo(rootNode, virtualMachineService.getByHost(host));
                }
            }
            // A VM root gets an empty child list, since VMs have no children.
            case HYPERV_VM -> rootNode = inventoryNodeService.createWithChildren(gr.get(VirtualMachine.class, id), new ArrayList<>(0));
            default -> throw new FeatureNotSupportedException();
        }
        return rootNode;
    }

    private HypervDiscoveryItemDto toDto(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        boolean locked = lockService.isLocked(di);
        StateInfo si = di.getStateInfo();
        // wasDiscoveredOnce is true once the change status no longer reports a pending create;
        // wasEdited is true while a change is pending.
        HypervDiscoveryItemDto dto = (HypervDiscoveryItemDto) new HypervDiscoveryItemDto()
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
        // The counts use all hosts from getByDiscoveryItem, with one countByHost call per host.
        // Example: two hosts with 3 and 4 VMs give hostCount 2 and vmCount 7.
        List<HypervHost> hosts = hostService.getByDiscoveryItem(di);
        int vmCount = 0;
        for (HypervHost host : hosts) {
            vmCount += virtualMachineService.countByHost(host);
        }
        HypervCluster cluster = clusterService.getByDiscoveryItem(di);
        dto.setType(di.getType() == null ? null : di.getType().name())
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setSkipHttpsListenerConfig(di.getSkipHttpsListenerConfig())
                .setProxyTransporterVid(di.getProxyTransporterVid())
                .setAllowRepositoryManagementCapability(di.getAllowRepositoryManagementCapability())
                .setAllowVmwarevSphereCapability(di.getAllowVmwarevsphereCapability())
                .setHostCount(hosts.size())
                .setVmCount(vmCount);
        // The target is the cluster when there is one, otherwise the first host in the list, and
        // null when there are no hosts.
        dto.setTargetVid(cluster != null ? InventoryTypeService.toVid(cluster) : hosts.isEmpty() ? null : InventoryTypeService.toVid(hosts.get(0)));
        // The alert fields stay unset when the state info carries no alert.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * Adds one childless node per item, in the order the collection gives the items.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
