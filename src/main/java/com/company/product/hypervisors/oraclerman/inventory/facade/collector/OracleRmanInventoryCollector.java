/*
 * Presents Oracle RMAN discovery items, database groups, databases and savepoints to the inventory
 * framework as trees of InventoryNode. Requests arrive through collect, search and
 * getVirtualMachines. collect either expands one node named by a vid through listChildren or, like
 * search, builds the environment view in collectVirtualEnvironmentView, where database groups
 * become top-level nodes and databases matching a name filter are attached under their group.
 * Discovery items become DTOs in toDto, which joins the item's state, connection settings, alert
 * and linked database; convertSpecificDetail then copies those fields into the inventory DTO.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.OracleRmanDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseGroupService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds the inventory tree for Oracle RMAN databases.
 */
@Component
public class OracleRmanInventoryCollector extends AbstractInventoryCollector {

    /**
     * Supplies the database groups that seed the top level of the environment view.
     */
    @Autowired OracleRmanDatabaseGroupService oracleRmanDatabaseGroupService;
    /**
     * Resolves the database linked to a discovery item and the databases belonging to a group, for
     * node expansion and for toDto.
     */
    @Autowired OracleRmanDatabaseService oracleRmanDatabaseService;
    /**
     * Used only to read a discovery item's lock state for its DTO.
     */
    @Autowired private LockService lockService;

	/**
	 * Only the Oracle RMAN environment view is served by this collector.
	 */
	@Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.ORACLERMAN_ENVIRONMENT);
    }

    /**
     * These four type names are the ones listChildren loads when expanding from the root; any
     * other requested name makes that call fail.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanConstants.TYPE.ORACLE_RMAN_SAVEPOINT, OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM);
    }

    /**
     * Failures of any kind, checked or unchecked, are rethrown as InventoryCollectorException, and
     * the read-only transaction is told not to roll back on them.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // fromVid yields the type name first and the id second, which is why the pair's
                // elements are passed to listChildren in reverse order.
                Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootVid);
                // Only the expanded node's direct children are returned; the node built for the
                // root itself is dropped.
                InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, request.getAdditionalFilters());
                return root.getChildren();
            }
            return collectVirtualEnvironmentView(null, null, request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * The search text acts as a partial-name filter over databases, while group nodes are added
     * regardless of the filter.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns the databases reachable from one node: a discovery item yields its single database,
     * a group yields every database in it, and a database yields itself.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // valueOf runs before the try, so an unknown type name surfaces as
        // IllegalArgumentException rather than InventoryCollectorException.
        OracleRmanConstants.TYPE sourceNodeType = OracleRmanConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;
            switch (sourceNodeType) {
                case ORACLE_RMAN_DISCOVERY_ITEM:
                    OracleRmanDiscoveryItem di = gr.get(OracleRmanDiscoveryItem.class, id);
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    OracleRmanDatabase pm = oracleRmanDatabaseService.getByDi(di);
                    appendTo(rootNode, CollectionUtils.arl(
                            pm
                    ));
                    break;
                case ORACLE_RMAN_DATABASE_GROUP:
                    OracleRmanDatabaseGroup databaseGroup = gr.get(OracleRmanDatabaseGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(databaseGroup, new ArrayList<>(5));
                    List<OracleRmanDatabase> databases = oracleRmanDatabaseService.getByDatabaseGroup(databaseGroup);
                    appendTo(rootNode, databases);
                    break;
                case ORACLE_RMAN_DATABASE:
                    // A bare node is used so that the database's own node becomes the only child
                    // and therefore the only result.
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    pm = gr.get(OracleRmanDatabase.class, id);
                    appendTo(rootNode, CollectionUtils.arl(
                            pm
                    ));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // Guards against a root whose children list was never set, returning an empty list
            // instead of null.
            return rootNode.getChildren() == null ? Collections.<InventoryNode>emptyList() : rootNode.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns the entity class used for this collector's discovery items.
     */
    @Override
    protected Class getDiscoveryItemClass() {
        return OracleRmanDiscoveryItem.class;
    }

    /**
     * Converts discoveryItem to  OracleRmanDiscoveryItemDto
     */
    private OracleRmanDiscoveryItemDto toDto(final OracleRmanDiscoveryItem di) {
        // The stored database password is never placed in the DTO; the password field carries a
        // fixed placeholder when a password is stored and null otherwise, so a caller can only
        // tell whether one exists.
        boolean locked = lockService.isLocked(di);
        // wasDiscoveredOnce is the negation of a pending create, so an item added but never
        // discovered reports false, while wasEdited mirrors a pending change.
        final OracleRmanDiscoveryItemDto dto = (OracleRmanDiscoveryItemDto)
                new OracleRmanDiscoveryItemDto()
                        .setVid(InventoryTypeService.toVid(di))
                        .setName(di.getName())
                        .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                        .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                        .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                        .setPreventModification(di.getPreventModification())
                        .setLocked(locked)
                        .setConfirmToProceed(di.getConfirmToProceed())
                        .setConfirmReason(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON.class, di.getConfirmReason()))
                        .setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending())
                        .setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending())
                        .setProgress(di.getStateInfo().getProgress());

        //----------specific-----------
        dto.setHost(di.getHost())
                .setType(DtoHelperService.convertTo(OracleRmanDiscoveryItemDto.TYPE.class, di.getType()))
                .setDatabaseSid(di.getDatabaseSid())
                .setOsUsername(di.getOsUsername())
                .setDbUsername(di.getDbUsername())
                .setSshPort(di.getSshPort())
                .setDbPassword(StringUtils.isNotEmpty(di.getDbPassword()) ? "$FAKE_PASSWORD$" : null);
        // Alert code, title and description stay unset when the item's state carries no alert.
        Alert alert = di.getStateInfo().getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        // An item with no linked database yet leaves name, size, version and target vid unset;
        // when present, the target vid is the database's own vid.
        OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
        if (database != null) {
            dto.setDatabaseName(database.getDatabaseName())
                    .setDatabaseSize(database.getCapacityKb())
                    .setDatabaseVersion(database.getVersion())
                    .setTargetVid(InventoryTypeService.toVid(database));
        }
        return dto;
    }

    /**
     * Unchecked cast: the caller chooses T, and passing anything other than an
     * OracleRmanDiscoveryItem ends in ClassCastException.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem) {
        return (T) toDto((OracleRmanDiscoveryItem) discoveryItem);
    }

    /**
     * Copies the Oracle-specific fields of a DTO built by toDto into the inventory DTO, including
     * the password placeholder rather than any real password, then hands the shared fields to
     * convertCommonData.
     */
    @Override
    protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {

        // The incoming DTO must be the Oracle RMAN subtype or this cast throws.
        OracleRmanDiscoveryItemDto oracleDIDto = ((OracleRmanDiscoveryItemDto) discoveryItem);
        //-----------specific-----------
        dto.setHost(oracleDIDto.getHost())
                .setType(oracleDIDto.getType())
                .setDatabaseSid(oracleDIDto.getDatabaseSid())
                .setDatabaseName(oracleDIDto.getDatabaseName())
                .setOsUsername(oracleDIDto.getOsUsername())
                .setDbUsername(oracleDIDto.getDbUsername())
                .setSshPort(oracleDIDto.getSshPort())
                .setDatabaseSize(oracleDIDto.getDatabaseSize())
                .setDatabaseVersion(oracleDIDto.getDatabaseVersion())
                .setDbPassword(oracleDIDto.getDbPassword());

        convertCommonData(oracleDIDto, dto);
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes,
                                         @N List<String> selectedItems, @N List<DataFilterCriterion> additionalFilters) throws Exception {

        InventoryNode rootNode;

        // An invalid id means expansion from the root: each requested type is loaded in full,
        // sorted by name, and appended flat under a synthetic node.
        if (!ValidationUtils.isValidId(id)) {
            // will be root so match to whole inventory
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
            // Example: an include set of database group and database gives a root whose children
            // are all groups then all databases, or the reverse, following the set's iteration
            // order, each block sorted by name.
            for (String requestedType : includeTypes) {
                OracleRmanConstants.TYPE targetType = OracleRmanConstants.TYPE.valueOf(requestedType);
                if (targetType == null) {
                    continue;
                }

                // The type info maps the requested name to the entity class loaded for it.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                switch (targetType) {
                    case ORACLE_RMAN_DISCOVERY_ITEM:
                    case ORACLE_RMAN_DATABASE:
                    case ORACLE_RMAN_SAVEPOINT:
                    case ORACLE_RMAN_DATABASE_GROUP:
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    // Requesting any other type fails the whole call.
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        } else {
            // A valid id expands exactly one node of the given type; savepoints are not expandable
            // and reach the default branch.
            OracleRmanConstants.TYPE sourceNodeType = OracleRmanConstants.TYPE.valueOf(type);

            switch (sourceNodeType) {
                case ORACLE_RMAN_DISCOVERY_ITEM:
                    OracleRmanDiscoveryItem di = gr.get(OracleRmanDiscoveryItem.class, id);
                    OracleRmanDatabase db = oracleRmanDatabaseService.getByDi(di);
                    // The node is built for the item, and the item's database is then added as
                    // its only child.
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    appendTo(rootNode, Arrays.asList(db));

                    break;
                case ORACLE_RMAN_DATABASE_GROUP:
                    OracleRmanDatabaseGroup databaseGroup = gr.get(OracleRmanDatabaseGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(databaseGroup, new ArrayList<>(5));
                    // When the include and exclude sets rule databases out, the group is returned
                    // as a leaf with an empty children list.
                    if (canInclude(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, includeTypes, excludeTypes)) {
                        Collection<OracleRmanDatabase> databases = oracleRmanDatabaseService.getByDatabaseGroup(databaseGroup);
                        appendTo(rootNode, databases);
                    }
                    break;
                case ORACLE_RMAN_DATABASE:
                    OracleRmanDatabase database = gr.get(OracleRmanDatabase.class, id);
                    // A database is returned with an empty children list; its savepoints are not
                    // attached on this path.
                    rootNode = inventoryNodeService.createWithChildren(database, new ArrayList<>(5));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return rootNode;
    }

    /**
     * Both arguments are ignored: the returned provider passes each item's own parent through
     * unchanged in every case but the discovery-item one handled below.
     */
    @Override
    protected CustomHierarchicalProvider getCustomHierarchicalProvider(ApiConstants.INVENTORY_VIEW_TYPE viewType, boolean considerDiscoverItem) {
        return (item) -> {
            Hierarchical parent = item.getParent();
            if (parent != null && parent instanceof OracleRmanDiscoveryItem) {
                // a discovery item is never reported as parent
                parent = null;
            }
            return parent;
        };
    }

    /**
     * Every caller in this class passes a null candidate root, so the result is always the
     * children of a bare synthetic node.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isFiltered = filter != null && !filter.isEmpty();

            InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() :
                    inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
            // The children list is replaced in both branches, so the root starts empty even when
            // built from a candidate.
            root.setChildren(new ArrayList<InventoryNode>(5));

            // Group nodes are registered through this context before any database is processed, so
            // the later getOrCreateNode call for a database's group can reach them.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);
            if (candidateRoot == null) {
                // add database group nodes into context
                List<OracleRmanDatabaseGroup> machineGroups = oracleRmanDatabaseGroupService.getGroups();
                processNodes(machineGroups, context);
            }

            // Databases are attached only on this filtered path; with no filter the view holds
            // group nodes alone.
            if (isFiltered) {
                Collection<OracleRmanDatabase> databases = loadFilteredIf(OracleRmanDatabase.class, filter);
                // No matching database gives null rather than an empty list, even though group
                // nodes were already built.
                if (databases.size() == 0) {
                    return null;
                }
                for (OracleRmanDatabase database : databases) {
                    // Each database is placed under the node for its own database group, fetched
                    // or created through the context.
                    Identifiable container = database.getOracleRmanDatabaseGroup();
                    InventoryNode parentNode = context.getOrCreateNode(container);
                    InventoryNode childNode = inventoryNodeService.create(database);
                    // The parent node may have no children list yet, so one is created before the
                    // child is added.
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(childNode);
                }
            }
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * A null collection is a no-op; each object is only registered in the context, and the
     * returned node is not needed here.
     */
    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    /**
     * The filter picks the lookup: a null or empty filter runs getSortedByName, anything else runs
     * searchByPartialName with it, and both receive the same attribute name/value pairs.
     */
    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        return (filter != null && !filter.isEmpty()) ? gr.searchByPartialName(clazz, filter, attrNameValuePairs) : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * Adds one child per item in the collection's order; an empty collection adds nothing, and a
     * node-factory failure stops the loop with earlier children already attached.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

}
