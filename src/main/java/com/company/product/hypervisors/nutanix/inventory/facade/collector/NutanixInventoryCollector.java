/*
 * Builds inventory trees from discovered hypervisor objects (discovery items, clusters, hosts,
 * VMs, networks, storage containers) and turns discovery items into DTOs. collect picks a path
 * from the root vid's type: a discovery item or cluster root goes to
 * collectVirtualEnvironmentView, a network root goes to listChildren, and no root gives either the
 * networks tree or the full virtual environment view. Both tree builders first register cluster
 * nodes, and in the environment view host nodes, through one InventoryCollectContext. They then
 * hang VMs or networks under the nodes that context returns. Each public entry point runs in a
 * read-only transaction and rethrows any Throwable wrapped in InventoryCollectorException.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.nutanix.discovery.dto.NutanixDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants.TYPE;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.NetworkService;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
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
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose service fields are injected by Spring; gr and inventoryNodeService are not
 * declared here and so come from AbstractInventoryCollector.
 */
@Component
public class NutanixInventoryCollector extends AbstractInventoryCollector {

  @Autowired
  private HostService            hostService;
  @Autowired
  private VirtualMachineService  virtualMachineService;
  @Autowired
  private NetworkService         networkService;
  @Autowired
  private StorageContainerService storageContainerService;
  @Autowired
  private ClusterService         clusterService;
  /**
   * Used only by toDto, to fill the DTO's locked flag.
   */
  @Autowired
  private LockService            lockService;

  @Override
  public Collection<INVENTORY_VIEW_TYPE> getSupportedViews() {
    // collect handles NUTANIX_NETWORKS_TREE specially only when no root vid is given. The other
    // three views go through collectVirtualEnvironmentView, where NUTANIX_CLUSTER shows only
    // clusters, the _LU view adds hosts, and the plain view also adds VMs.
    return CollectionUtils.arl(INVENTORY_VIEW_TYPE.NUTANIX_CLUSTER, INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT, INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT_LU, INVENTORY_VIEW_TYPE.NUTANIX_NETWORKS_TREE);
  }

  @Override
  public Collection<? extends HasTypeId> getListableTypes() {
    return CollectionUtils.arl(TYPE.NUTANIX_VM, TYPE.NUTANIX_HOST, TYPE.NUTANIX_CLUSTER, TYPE.NUTANIX_NETWORK, TYPE.NUTANIX_DISCOVERY_ITEM);
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
    try {
      String rootVid = request.getRootNodeVid();
      if (rootVid != null) {
        // getOne is the type name the switch below compares against, and getTwo is the numeric id
        // handed to listChildren.
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
        if (TYPE.NUTANIX_DISCOVERY_ITEM.getTypeName().equals(rootNodeInfo.getOne()) || TYPE.NUTANIX_CLUSTER.getTypeName().equals(rootNodeInfo.getOne())) {
          // Only discovery items and clusters reach this call, and those are the only root classes
          // collectVirtualEnvironmentView accepts; any other root class makes it throw
          // FeatureNotSupportedException.
          Identifiable root = InventoryUtils.get(gr, rootNodeInfo);
          // The filter must be null here, because collectVirtualEnvironmentView rejects a root
          // combined with a non-empty filter.
          return collectVirtualEnvironmentView(root, null, request.getViewType());
        } else if (TYPE.NUTANIX_NETWORK.getTypeName().equals(rootNodeInfo.getOne())) {
          // listChildren returns a single network node whose child list is empty, so this yields a
          // one-element list. Null include and exclude sets are passed, so no type filtering
          // applies.
          return CollectionUtils.arl(listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters()));
        } else {
          // Roots of any other type, such as a VM or host, are unsupported; the catch below wraps
          // this exception.
          throw new FeatureNotSupportedException();
        }
      } else {
        // Without a root, the networks tree view has its own builder, and every other view type
        // falls through to the environment view.
        if (INVENTORY_VIEW_TYPE.NUTANIX_NETWORKS_TREE.equals(request.getViewType())) {
          return collectNetworksTreeView();
        }
        return collectVirtualEnvironmentView(null, null, request.getViewType());
      }
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
    try {
      // Always builds from the top with no root. A non-empty filter switches loading to
      // partial-name search. A NUTANIX_NETWORKS_TREE view type sets neither the cluster flag nor
      // the LU flag, so it produces the full environment view with VMs.
      return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  @Override
  @Transactional(readOnly = true, noRollbackFor = Throwable.class)
  public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
    // Called outside the try, so for an unknown type name Enum.valueOf throws
    // IllegalArgumentException without the InventoryCollectorException wrapper.
    TYPE sourceNodeType = TYPE.valueOf(type);
    try {
      InventoryNode rootNode;
      switch (sourceNodeType) {
        case NUTANIX_DISCOVERY_ITEM: {
          NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, id);
          // The discovery item's node serves only as a container; callers receive just its
          // children, which are the VMs.
          rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
          List<VirtualMachine> vms = virtualMachineService.getByDiscoveryItem(di);
          appendTo(rootNode, vms);
        }
          break;
        case NUTANIX_VM: {
          // A VM has no container to search, so a bare node collects the single VM and the result
          // is a one-element list.
          rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
          VirtualMachine vm = gr.get(VirtualMachine.class, id);
          appendTo(rootNode, CollectionUtils.arl(vm));
        }
        break;
        case NUTANIX_HOST: {
          NutanixHost host = gr.get(NutanixHost.class, id);
          rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
          List<VirtualMachine> vms = virtualMachineService.getByHost(host);
          appendTo(rootNode, vms);
        }
          break;
        case NUTANIX_CLUSTER: {
          NutanixCluster cluster = gr.get(NutanixCluster.class, id);
          rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
          List<VirtualMachine> vms = virtualMachineService.getByCluster(cluster);
          appendTo(rootNode, vms);
        }
          break;
        default: {
          throw new FeatureNotSupportedException();
        }
      }
      // The null guard gives callers an empty list rather than null when no children were set.
      return rootNode.getChildren() == null ? Collections.emptyList() : rootNode.getChildren();
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /* (non-Javadoc)
   * @see com.company.product.services.inventory.facade.collector.AbstractInventoryCollector#getDiscoveryItemClass()
   */
  @Override
  protected Class getDiscoveryItemClass() {
    return NutanixDiscoveryItem.class;
  }

  /* (non-Javadoc)
   * @see com.company.product.services.inventory.facade.collector.AbstractInventoryCollector#convertToDIDto(com.company.product.services.hypervisor.interfaces.DiscoveryItem)
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
    try {
      // The item must be a NutanixDiscoveryItem; a ClassCastException or any failure in toDto is
      // wrapped in InventoryCollectorException.
      return (T) toDto((NutanixDiscoveryItem) discoveryItem);
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /* (non-Javadoc)
   * @see com.company.product.services.inventory.facade.collector.AbstractInventoryCollector#convertSpecificDetail(com.company.product.api.services.hypervisor.dto.DiscoveryItemDto, com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto)
   */
  @Override
  protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
    // Expects the DTO type that convertToDIDto produces. Copies the connection fields first, then
    // lets convertCommonData in the base class fill the shared fields.
    NutanixDiscoveryItemDto nutanixDIDto = (NutanixDiscoveryItemDto) discoveryItem;
    dto.setHost(nutanixDIDto.getHost())
       .setUsername(nutanixDIDto.getUsername())
       .setPort(nutanixDIDto.getPort());
    convertCommonData(nutanixDIDto, dto);
  }

  private NutanixDiscoveryItemDto toDto(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
    // Lock state is read once up front and stored as a plain flag in the DTO.
    boolean locked = lockService.isLocked(di);
    StateInfo si = di.getStateInfo();
    // The chained setters return the base DTO type, hence the cast back. wasDiscoveredOnce is the
    // negation of createIsPending: a change status whose create is still pending gives false.
    // wasEdited is true while changeIsPending reports true.
    NutanixDiscoveryItemDto dto = (NutanixDiscoveryItemDto) new NutanixDiscoveryItemDto().setVid(InventoryTypeService.toVid(di))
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
    // Connection details are copied straight from the entity. The same three fields are copied
    // again from this DTO when convertSpecificDetail runs.
    dto.setHost(di.getHost())
       .setUsername(di.getUsername())
       .setPort(di.getPort());
    // targetVid points at the first cluster the service returns for this discovery item, and stays
    // null when it has none. Host and VM counts come from separate count queries.
    List<NutanixCluster> clusters = clusterService.getByDiscoveryItem(di);
    int hostCount = hostService.getCountByDiscoveryItem(di);
    int vmCount = virtualMachineService.getCountByDiscoveryItem(di);
    dto.setVmCount(vmCount)
       .setHostCount(hostCount)
       .setTargetVid(clusters.isEmpty() ? null : InventoryTypeService.toVid(clusters.get(0)));
    // Alert fields stay unset in the DTO when the state info carries no alert.
    Alert alert = si.getAlert();
    if (alert != null) {
      dto.setAlertErrorCode(alert.getErrorCode())
         .setAlertTitle(alert.getTitle())
         .setAlertDescription(alert.getDescription());
    }
    return dto;
  }

  @Override
  protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {
    InventoryNode rootNode;
    if (!ValidationUtils.isValidId(id)) {
      rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
      // Children are appended in includeTypes iteration order, one block per type. For example,
      // hosts then VMs gives every host node followed by every VM node.
      for (String requestedType : includeTypes) {
        TYPE targetType = TYPE.valueOf(requestedType);
        if (targetType == null) {
          continue;
        }
        // The type info supplies the entity class passed to gr.getAllSortedByName.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
        switch (targetType) {
          case NUTANIX_DISCOVERY_ITEM:
          case NUTANIX_VM:
          case NUTANIX_HOST:
          case NUTANIX_CLUSTER:
          case NUTANIX_DISK:
          case NUTANIX_NIC:
          case NUTANIX_STORAGE_CONTAINER:
          case NUTANIX_NETWORK: {
            List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
            appendTo(rootNode, list);
          }
            break;
          default: {
            throw new FeatureNotSupportedException();
          }
        }
      }
    } else {
      TYPE sourceNodeType = TYPE.valueOf(type);
      switch (sourceNodeType) {
        // A discovery item's children are its clusters followed by its hosts; VMs are not listed
        // at this level.
        case NUTANIX_DISCOVERY_ITEM: {
          NutanixDiscoveryItem di = gr.get(NutanixDiscoveryItem.class, id);
          rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
          if (canInclude(TYPE.NUTANIX_CLUSTER, includeTypes, excludeTypes))
            appendTo(rootNode, clusterService.getByDiscoveryItem(di));
          if (canInclude(TYPE.NUTANIX_HOST, includeTypes, excludeTypes))
            appendTo(rootNode, hostService.getByDiscoveryItem(di));
        }
          break;
        case NUTANIX_VM: {
          VirtualMachine vm = gr.get(VirtualMachine.class, id);
          rootNode = inventoryNodeService.createWithChildren(vm, new ArrayList<>(5));
          // VM children are gated by the generic ResourceConstants types (savepoint, virtual disk,
          // virtual NIC) rather than by the hypervisor TYPE constants.
          if (canInclude(ResourceConstants.TYPE.SAVEPOINT, includeTypes, excludeTypes)) {
            appendTo(rootNode, vm.getSavepoints());
          }
          if (canInclude(ResourceConstants.TYPE.VDISK, includeTypes, excludeTypes)) {
            appendTo(rootNode, vm.getVirtualDisks());
          }
          if (canInclude(ResourceConstants.TYPE.VNIC, includeTypes, excludeTypes)) {
            appendTo(rootNode, vm.getVirtualNics());
          }
        }
          break;
        case NUTANIX_HOST: {
          NutanixHost host = gr.get(NutanixHost.class, id);
          rootNode = inventoryNodeService.createWithChildren(host, new ArrayList<>(5));
          if (canInclude(TYPE.NUTANIX_VM, includeTypes, excludeTypes)) {
            List<VirtualMachine> vms = virtualMachineService.getByHost(host);
            appendTo(rootNode, vms);
          }
          if (canInclude(TYPE.NUTANIX_NETWORK, includeTypes, excludeTypes)) {
            // Networks are found through the host's discovery item, so a host lists every network
            // of that discovery item. Storage containers come from the host's cluster.
            List<Network> networks = networkService.getByDiscoveryItem(host.getDiscoveryItem());
            appendTo(rootNode, networks);
          }
          if (canInclude(TYPE.NUTANIX_STORAGE_CONTAINER, includeTypes, excludeTypes)) {
            // Only the containers returned by getNotNutanixManagedByCluster for the host's cluster
            // are listed.
            List<StorageContainer> storageContainers = storageContainerService.getNotNutanixManagedByCluster(host.getCluster());
            appendTo(rootNode, storageContainers);
          }
        }
          break;
        case NUTANIX_CLUSTER: {
          NutanixCluster cluster = gr.get(NutanixCluster.class, id);
          rootNode = inventoryNodeService.createWithChildren(cluster, new ArrayList<>(5));
          if (canInclude(TYPE.NUTANIX_HOST, includeTypes, excludeTypes)) {
            // Cluster children come in a fixed order: hosts, VMs, networks, then storage
            // containers, each block only if canInclude allows its type.
            appendTo(rootNode, hostService.getByCluster(cluster));
          }
          if (canInclude(TYPE.NUTANIX_VM, includeTypes, excludeTypes)) {
            List<VirtualMachine> vms = virtualMachineService.getByCluster(cluster);
            appendTo(rootNode, vms);
          }
          if (canInclude(TYPE.NUTANIX_NETWORK, includeTypes, excludeTypes)) {
            // As with hosts, networks are resolved through the owning discovery item, not the
            // cluster itself.
            List<Network> networks = networkService.getByDiscoveryItem(cluster.getDiscoveryItem());
            appendTo(rootNode, networks);
          }
          if (canInclude(TYPE.NUTANIX_STORAGE_CONTAINER, includeTypes, excludeTypes)) {
            List<StorageContainer> storageContainers = storageContainerService.getNotNutanixManagedByCluster(cluster);
            appendTo(rootNode, storageContainers);
          }
        }
          break;
        case NUTANIX_NETWORK: {
          // A network is a leaf, as in the networks tree.
          rootNode = inventoryNodeService.createWithChildren(gr.get(Network.class, id), new ArrayList<>(0));
        }
          break;
        default: {
          throw new FeatureNotSupportedException();
        }
      }
    }
    return rootNode;
  }

  /**
   * The view type sets two flags. NUTANIX_CLUSTER sets both, so only clusters are shown.
   * NUTANIX_VIRTUAL_ENVIRONMENT_LU sets only isLuViewMode, so clusters and hosts are shown without
   * VMs. Any other view shows clusters, hosts and VMs.
   */
  private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
    try {
      boolean isOnlyCluster = INVENTORY_VIEW_TYPE.NUTANIX_CLUSTER.equals(viewType);
      boolean isLuViewMode = isOnlyCluster || INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT_LU.equals(viewType);
      boolean isFiltered = filter != null && !filter.isEmpty();
      // A root and a non-empty filter are mutually exclusive; collect and search never pass both.
      if (candidateRoot != null && isFiltered) {
        // should never happen
        throw new FeatureNotSupportedException();
      }

      // When a root entity is given, its node only anchors the tree. Its child list is replaced on
      // the next line, and callers get the children rather than the root node itself.
      InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
      root.setChildren(new ArrayList<>(5));
           
      // Clusters, hosts and VM parents are all resolved through this single context, which is
      // built on the root and used again for the final sort.
      InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);

      List<NutanixCluster> clusters = null;
      List<NutanixHost> hosts;
      if (candidateRoot != null) {
        if (candidateRoot instanceof NutanixDiscoveryItem) {
          clusters = clusterService.getByDiscoveryItem((NutanixDiscoveryItem) candidateRoot);
          // For a discovery item root, hosts are fetched for all of its clusters together.
          hosts = hostService.getByCluster(clusters);
        } else if (candidateRoot instanceof NutanixCluster) {
          hosts = hostService.getByCluster((NutanixCluster) candidateRoot);
          clusters = CollectionUtils.arl((NutanixCluster) candidateRoot);
        } else {
          throw new FeatureNotSupportedException();
        }
      } else {
        // Without a root, both lists come from loadFilteredIf. A null or empty filter loads
        // everything sorted by name; otherwise only name matches are loaded.
        clusters = loadFilteredIf(NutanixCluster.class, filter);
        hosts = loadFilteredIf(NutanixHost.class, filter);
      }

      // Cluster nodes are resolved first. Host nodes follow unless only clusters are wanted, and
      // hosts are marked with setNoChildren.
      processNodes(clusters, context, false);
      if (!isOnlyCluster) {
        processNodes(hosts, context, true);
      }

      if (!isLuViewMode) {
        // With a filter, matching VMs are placed under their own parent. Without one, every VM of
        // each cluster is placed under that cluster's node.
        if (isFiltered) {
          Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
          for (VirtualMachine vm: vms) {
            // The VM's parent need not be among the filtered clusters or hosts, yet the context is
            // still asked for a node for it.
            InventoryNode parentNode = context.getOrCreateNode(vm.getParent());
            InventoryNode childNode = inventoryNodeService.create(vm);
            // The parent node may have no child list yet, so one is created before addChild.
            if (parentNode.getChildren() == null) {
              parentNode.setChildren(new ArrayList<>(5));
            }
            parentNode.addChild(childNode);
          }
        } else {
          // Here clusters is non-null, either from the root or from loadFilteredIf.
          for (NutanixCluster cluster: clusters) {
            InventoryNode parentNode = context.getOrCreateNode(cluster);
            if (parentNode.getChildren() == null) {
              parentNode.setChildren(new ArrayList<>(5));
            }
            Collection<VirtualMachine> vms = virtualMachineService.getByCluster(cluster);
            for (VirtualMachine vm: vms) {
              InventoryNode childNode = inventoryNodeService.create(vm);
              parentNode.addChild(childNode);
            }
          }
        }
      }

      // Only the top-level children of the root are passed to the context for sorting.
      context.sortContainerNodes(root.getChildren());

      return root.getChildren();
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  /**
   * Builds every cluster, sorted by name, with its discovery item's networks as children. The
   * result skips sortContainerNodes, so order comes from the loading calls.
   */
  private List<InventoryNode> collectNetworksTreeView() throws InventoryCollectorException {
    try {
      InventoryNode root = new InventoryNodeImpl();
      root.setChildren(new ArrayList<>(5));
                 
      InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService);

      List<NutanixCluster> clusters = gr.getAllSortedByName(NutanixCluster.class);

      processNodes(clusters, context, false);

      // Empty or null cluster lists leave the root with an empty child list.
      if (CollectionUtils.isNotNullAndNotEmpty(clusters)) {
        for (NutanixCluster cluster: clusters) {
          InventoryNode clusterNode = context.getOrCreateNode(cluster);
          if (clusterNode.getChildren() == null) {
            clusterNode.setChildren(new ArrayList<>(5));
          }
          // Two clusters sharing one discovery item both show the same networks.
          Collection<Network> networks = networkService.getByDiscoveryItem(cluster.getDiscoveryItem());
          if (CollectionUtils.isNotNullAndNotEmpty(networks)) {
            for (Network network: networks) {
              clusterNode.addChild(inventoryNodeService.create(network));
            }
          }
        }
      }

      return root.getChildren();
    } catch(Throwable t) {
      throw new InventoryCollectorException(t);
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
    return (filter != null && !filter.isEmpty())
        ? gr.searchByPartialName(clazz, filter, attrNameValuePairs)
        : gr.getSortedByName(clazz, attrNameValuePairs);
  }

  private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
    // Adds one child node per item, in iteration order; a null collection throws
    // NullPointerException.
    for (Identifiable item : items) {
      node.addChild(inventoryNodeService.create(item));
    }
  }  
    
  private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context, boolean setNoChildren) throws InventoryNodeFactoryException {
    // A null collection is skipped. Each object is resolved through the context, and setNoChildren
    // is applied only when the caller asks, as it does for hosts.
    if (objects != null) {
      for (Identifiable o: objects) {
        InventoryNode node  = context.getOrCreateNode(o);
        if (setNoChildren) {
          node.setNoChildren();
        }
      }
    }
  }

}
