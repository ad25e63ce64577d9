/*
 * Routes inventory requests to pluggable collector and node-factory integrations that are
 * discovered once at startup. init fills three lookup maps: factories keyed by entity class,
 * collectors grouped by view type, and collectors keyed by type name. collect, search and getPaths
 * dispatch by view type; list, listVirtualMachine and detectSourceAccount dispatch by type name;
 * the get and create methods dispatch by the entity's class. init must run before any of these, or
 * every map lookup misses and a FeatureNotSupportedException is thrown. Factory failures reach
 * callers of the get methods wrapped as InventoryCollectorException.
 */
package com.company.product.services.inventory.facade;

import com.company.product.api.constants.ApiConstants.HvType;
import com.company.product.api.constants.ApiConstants.INVENTORY_VIEW_TYPE;
import com.company.product.api.constants.ApiConstants.VIRTUAL_NODE;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.JobObjectNodeDto;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.inventory.facade.integration.InventoryNodeFactory;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class InventoryNodeService {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * One factory per managed class; if two factories claim the same class, the one iterated later
     * overwrites the earlier entry.
     */
    private final Map<Class, InventoryNodeFactory> factoryMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Several collectors may serve one view type; their results are merged in the order the
     * integrations were iterated during init.
     */
    private final Map<INVENTORY_VIEW_TYPE, List<InventoryCollector>> collectorToViewTypeMap= Collections.synchronizedMap(new HashMap<>());
    /**
     * One collector per type name, holding both listable and artificial types; a later collector
     * registering the same name replaces the earlier one.
     */
    private final Map<String, InventoryCollector> collectorToListMap= Collections.synchronizedMap(new HashMap<>());
    
    @PostInitialize
    public void init() {
        IntegrationHolder<InventoryNodeFactory> factoryIntegrationHolder = integrationLocatorService.getIntegrations(InventoryNodeFactory.class);
        for (InventoryNodeFactory factory : factoryIntegrationHolder.getIntegrations()) {
            Collection<Class> managedClasses = factory.getManagedClasses();
            for (Class clazz : managedClasses) {
                factoryMap.put(clazz, factory);
            }
        }
        
        IntegrationHolder<InventoryCollector> collectorIntegrationHolder = integrationLocatorService.getIntegrations(InventoryCollector.class);
        for (InventoryCollector collector : collectorIntegrationHolder.getIntegrations()) {
            for (INVENTORY_VIEW_TYPE viewType : collector.getSupportedViews()) {
                List<InventoryCollector> list = collectorToViewTypeMap.get(viewType);
                if (list == null) {
                    // The per-view list is created on first use and assigned inside the put call,
                    // so the add below always has a list to append to.
                    collectorToViewTypeMap.put(viewType, list = new ArrayList<InventoryCollector>(3));
                }
                
                list.add(collector);
            }
            
            for (HasTypeId type : collector.getListableTypes()) {
                collectorToListMap.put(type.getTypeName(), collector);
            }
            
            // Artificial types go into the same map as listable ones, so list() and
            // detectSourceAccount resolve both kinds with the same lookup.
            for (HasTypeId type : collector.getListArtificialTypes()) {
                collectorToListMap.put(type.getTypeName(), collector);
            }
        }
    }
    
    /**
     * A view with no collector fails fast; with exactly one collector its result is returned as
     * is, otherwise all results are concatenated.
     */
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        
        // The single-collector shortcut returns before the tenant-tree sort, so that ordering is
        // applied only when results from several collectors are merged.
        if (collectors.size() == 1) {
            return collectors.getFirst().collect(request);
        }
        
        List<InventoryNode> nodes = new ArrayList<InventoryNode>(3);
        for (InventoryCollector collector : collectors) {
            Collection<InventoryNode> result = collector.collect(request);
            nodes.addAll(result);
        }
        if(request.getViewType().equals(INVENTORY_VIEW_TYPE.TENANT_INVENTORY_TREE)){
            sortTenantInventoryTreeView(nodes);
        }
        return nodes;
    }
    
    /**
     * Result positions match vidList positions; an empty vidList yields an empty array without
     * touching the resolver.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode[] get(boolean fillInExtendedInfo, String... vidList) throws InventoryCollectorException {
        try {
            InventoryNode[] resultingNodes = new InventoryNode[vidList.length];
            for (int i = 0; i < vidList.length; i++) {
                String vid = vidList[i];
                Identifiable item = (Identifiable) InventoryUtils.getExisting(gr, vid);
                resultingNodes[i] = fillInExtendedInfo ? createExtended(item) : create(item);
            }

            return resultingNodes;
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * Vids whose lookup returns null are skipped, so the array can be shorter than the input and
     * indexes no longer line up; for three vids where the second is absent, a two-node array is
     * returned.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode[] getExistingOnly (boolean fillInExtendedInfo, String... vidList) throws InventoryCollectorException {
        try {
            List<InventoryNode> resultingNodes = new ArrayList<>(vidList.length);
            for (String vid : vidList) {
                Identifiable item = (Identifiable) InventoryUtils.get(gr, vid);
                if (item != null) {
                    resultingNodes.add(fillInExtendedInfo ? createExtended(item) : create(item));
                }
            }

            return resultingNodes.toArray(new InventoryNode[0]);
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }

    /**
     * Items are handed to the factory as given, without the reattach call that the single-item
     * overload performs.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode[] get (boolean fillInExtendedInfo, List<? extends Identifiable> items)
            throws InventoryCollectorException {
        try {
            InventoryNode[] resultingNodes = new InventoryNode[items.size()];
            for (int i = 0; i < items.size(); i++) {
                resultingNodes[i] = (fillInExtendedInfo ? createExtended(items.get(i)) : create(items.get(i)));
            }

            return resultingNodes;
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }
    
    /**
     * The instance returned by gr.reattach replaces the argument, and it is that instance the
     * factory builds the node from.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public InventoryNode get(boolean fillInExtendedInfo, Identifiable item) throws InventoryCollectorException {
        try {
            item = gr.reattach(item);
            return fillInExtendedInfo ? createExtended(item) : create(item);
        } catch (InventoryNodeFactoryException e) {
            throw new InventoryCollectorException(e);
        }
    }
    
    /**
     * Only the first collector registered for the view answers, even when several are registered.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        
        return collectors.getFirst().getPaths(request);
    }
    
    /**
     * With a node type, exactly one collector answers. Otherwise the include types are grouped by
     * owning collector, in first-seen order, and each collector is called once with only its own
     * types; for include types [A, B, C] where A and C belong to X and B to Y, X gets [A, C] and
     * then Y gets [B].
     */
    public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException {
        List<InventoryNode> resultingList;
        
        if (request.getNodeType() != null) {
            InventoryCollector collector = collectorToListMap.get(request.getNodeType());
            if (collector == null) {
                throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.list.collector", 
                        request.getNodeType()));
            }
            
            resultingList = collector.list(request);
        } else {
            // Stays null if there are no include types, which the final return turns into an empty
            // list.
            resultingList = null;
            
            Map<InventoryCollector, List<String>> collectorListMap = new LinkedHashMap<>();
            for (String includeType : request.getIncludeTypes()) {
                InventoryCollector collector = collectorToListMap.get(includeType);
                if (collector == null) {
                    throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.list.collector", 
                            includeType));
                }
                
                if (!collectorListMap.containsKey(collector)) {
                    collectorListMap.put(collector, new ArrayList<String>());
                }
                
                collectorListMap.get(collector).add(includeType);
            }
            
            for (Map.Entry<InventoryCollector, List<String>> entry : collectorListMap.entrySet()) {
                // Each sub-request copies the original but narrows the include types to this
                // collector's share.
                ListInventoryRequest newRequest = new ListInventoryRequest(request)
                        .setIncludeTypes(entry.getValue())
                        .setAdditionalFilters(request.getAdditionalFilters());
                List<InventoryNode> queryResult = entry.getKey().list(newRequest);
                
                if (resultingList == null) {
                    // The first collector's returned list becomes the accumulator, and later
                    // results are appended into that same list.
                    resultingList = queryResult;
                } else {
                    resultingList.addAll(queryResult);
                }
            }
        }
        // Runs before the tape ordering, so it sees the list in collector order.
        processForNonProductionMode(request, resultingList);
        // Tape nodes are ranked standalone drives (1), then libraries (2), then every other type
        // (3); the stream sort is stable, so the order within each rank is kept.
        if ( request.getIncludeTypes() != null && request.getIncludeTypes().stream().anyMatch(
                t -> t.equals(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.toString())
                        || t.equals(ResourceConstants.TYPE.TAPE_LIBRARY.toString())
                        || t.equals(ResourceConstants.TYPE.TAPE_MEDIA_POOL.toString()))) {
            resultingList = resultingList.stream().sorted(Comparator.comparing(
                    items -> items.getType().equals(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.toString()) ? 1
                            : items.getType().equals(ResourceConstants.TYPE.TAPE_LIBRARY.toString()) ? 2 : 3))
                                  .collect(Collectors.toList());
        }

        return resultingList == null ? Collections.emptyList() : resultingList;
    }

    /**
     * Every Throwable, including the FeatureNotSupportedException for an unknown type, is rethrown
     * wrapped in InventoryCollectorException. A null collector result becomes an empty list.
     */
    public List<InventoryNode> listVirtualMachine(String nodeType, Long nodeId) throws InventoryCollectorException {
        try {
            InventoryCollector collector = collectorToListMap.get(nodeType);
            if (collector == null) {
                throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.list.collector"));
            }

            List<InventoryNode> resultingList = collector.getVirtualMachines(nodeId, nodeType);

            return resultingList == null ? Collections.emptyList() : resultingList;
        } catch (Throwable t){
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Unlike collect, null or empty collector results are skipped when merging, and no tenant-tree
     * sorting is applied.
     */
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        List<InventoryCollector> collectors = collectorToViewTypeMap.get(request.getViewType());
        if (collectors == null || collectors.isEmpty()) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.type.collector", request.getViewType()));
        }
        
        if (collectors.size() == 1) {
            return collectors.getFirst().search(request);
        }
        
        List<InventoryNode> nodes = new ArrayList<InventoryNode>(3);
        for (InventoryCollector collector : collectors) {
            Collection<InventoryNode> result = collector.search(request);
            
            if (CollectionUtils.isNotNullAndNotEmpty(result)) {
                nodes.addAll(result);
            }
        }
        
        return nodes;
    }

    /**
     * The create variants differ only in which factory method they call; each resolves the factory
     * from the source's class first.
     */
    public InventoryNode create(Identifiable source) throws InventoryNodeFactoryException {
        InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);

        return inventoryNodeFactory.create(source);
    }

    public InventoryNode createExtended(Identifiable source) throws InventoryNodeFactoryException {
        InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);

        return inventoryNodeFactory.createExtended(source);
    }

    public InventoryNode createWithChildren (Identifiable source, List<InventoryNode> children)
            throws InventoryNodeFactoryException {
        InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);

        return inventoryNodeFactory.createWithChildren(source, children);
    }

    public InventoryNode createExtendedWithChildren (Identifiable source, List<InventoryNode> children)
            throws InventoryNodeFactoryException {
        InventoryNodeFactory inventoryNodeFactory = getInventoryNodeFactory(source);

        return inventoryNodeFactory.createExtendedWithChildren(source, children);
    }

    /**
     * The type name selects the collector through the same map that list() uses.
     */
    public String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException {
        InventoryCollector collector = collectorToListMap.get(nodeType);
        if (collector == null) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.list.collector"));
        }
        return collector.detectSourceAccount(nodeType, uuid);
    }

    /**
     * The resolved class is looked up as an exact key; no superclass or interface fallback exists,
     * so an unregistered subclass fails with FeatureNotSupportedException.
     */
    private InventoryNodeFactory getInventoryNodeFactory(Identifiable source) {
        Class clazz = CommonUtils.resolveClass(source);

        InventoryNodeFactory inventoryNodeFactory = factoryMap.get(clazz);
        if (inventoryNodeFactory == null) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.instantiator", clazz));
        }
        return inventoryNodeFactory;
    }
    
    /**
     * Only outside production mode, and only when the request names a node type, are nodes marked
     * accessible. Every node of a JOB or BACKUP_REPOSITORY list is cast to its node class, so
     * those lists must hold only that class.
     */
    private void processForNonProductionMode(ListInventoryRequest request, List<InventoryNode> resultingList) {
        if (!VersionService.isProductionMode()) {
            if (resultingList != null && Objects.nonNull(request.getNodeType())) {
                switch (request.getNodeType()) {
                    case "JOB":
                        for (InventoryNode node : resultingList) {
                            ((JobObjectNodeDto) node).setAccessible(true);
                        }
                        break;
                    case "BACKUP_REPOSITORY":
                        for (InventoryNode node : resultingList) {
                            ((BackupObjectNode) node).setAccessible(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * The collector is found through the integration locator by hypervisor type rather than
     * through the maps built in init.
     */
    public void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException{
        InventoryCollector collector = getIntegration(dto.getHvType());
        if (collector == null) {
            throw new FeatureNotSupportedException(Lang.get("services.inventorycollector.no.type.collector", dto.getHvType()));
        }
        collector.getInventoryDetails(dto);
    }
    private InventoryCollector getIntegration(HvType hvType){
        // The API HvType is converted to CommonConstants.HvType, which keys the integration
        // holder's lookup.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
    }

    /**
     * Nodes are ordered VMware, then Hyper-V, then physical infrastructure, by upper-cased type. A
     * type not in the list gets index -1 and so sorts before all three. The sort is stable, so
     * ties keep their merged order.
     */
    private void sortTenantInventoryTreeView(List<InventoryNode> nodes) {
        List<String> ORDER = Arrays.asList(VIRTUAL_NODE.VMWARE_INFRASTRUCTURE.toString(),VIRTUAL_NODE.HYPERV_INFRASTRUCTURE.toString(),VIRTUAL_NODE.PHYSICAL_INFRASTRUCTURE.toString());
        nodes.sort(Comparator.comparingInt(n -> ORDER.indexOf(n.getType().toUpperCase())));
    }
}
