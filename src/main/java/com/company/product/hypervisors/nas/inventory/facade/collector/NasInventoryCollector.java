/*
 * Builds inventory trees of NAS groups, file shares and NAS discovery items for the NAS
 * environment view, and turns NAS discovery items into DTOs. collect either expands one node named
 * by a vid through listChildren or builds the whole view with collectVirtualEnvironmentView, which
 * search also uses with a name filter. In that view, groups are registered in an
 * InventoryCollectContext first, and then each file share is hung under its group's node.
 * getVirtualMachines and listChildren load one entity by id and type name and attach its file
 * shares with appendTo. The reads run in read-only transactions marked not to roll back on any
 * Throwable, and failures inside the try blocks surface as InventoryCollectorException.
 */
package com.company.product.hypervisors.nas.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.services.NasGroupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NasInventoryCollector extends AbstractInventoryCollector {
    /**
     * Supplies the full list of groups that seeds the unfiltered top level of the environment
     * view.
     */
    @Autowired
    NasGroupService nasGroupService;

    /**
     * Finds the share linked to a discovery item or all shares of a group, and reports a share's
     * capacity for the DTO.
     */
    @Autowired
    NasFileShareService nasFileShareService;

    /**
     * Only used to fill the locked flag of discovery item DTOs.
     */
    @Autowired private LockService lockService;


    /**
     * The collector serves exactly one view type, the NAS environment.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.NAS_ENVIRONMENT);
    }

    /**
     * Types the base collector may list directly: file shares, discovery items and groups.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(NasConstants.TYPE.FILE_SHARE, NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasConstants.TYPE.NAS_GROUP);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            String rootVid = request.getRootNodeVid();
            if (rootVid != null) {
                // The vid decodes into a pair whose first element is the type name and whose
                // second is the numeric id, which is why they are passed to listChildren in
                // swapped order.
                Pair<String, Long> rootNodeInfo  = InventoryTypeService.fromVid(rootVid);
                // No include, exclude, selection or filter arguments are given, so the children
                // are whatever listChildren attaches for that type by default; only the children
                // are returned, not the root node itself.
                InventoryNode root = listChildren(rootNodeInfo.getTwo(), rootNodeInfo.getOne(), null, null, null, null);
                return root.getChildren();
            }

            // Without a root vid the whole unfiltered view is built from the top.
            return collectVirtualEnvironmentView(null, null, request.getViewType());

        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }

    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            // Search is the full view with the request filter applied to file share names; groups
            // are still registered before the filtered shares.
            return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        // The type name is parsed before the try block, so an unknown name raises
        // IllegalArgumentException directly instead of being wrapped.
        NasConstants.TYPE sourceNodeType = NasConstants.TYPE.valueOf(type);
        try {
            InventoryNode rootNode;

            switch (sourceNodeType) {

                case NAS_DISCOVERY_ITEM: {
                    NasDiscoveryItem di = gr.get(NasDiscoveryItem.class, id);
                    // Root is the discovery item itself, with at most one child: the share created
                    // from it, if any.
                    rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                    NasFileShare nasFileShare = nasFileShareService.getByDi(di);
                    if (nasFileShare != null) {
                        appendTo(rootNode, CollectionUtils.arl(nasFileShare));
                    }
                    break;
                }

                case NAS_GROUP: {
                    NasGroup nasGroup = gr.get(NasGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(nasGroup, new ArrayList<>(5));
                    List<NasFileShare> nasFileShares = nasFileShareService.getByNasGroup(nasGroup);
                    // Every share of the group becomes a child; an empty list leaves the root with
                    // an empty child list.
                    appendTo(rootNode, nasFileShares);
                    break;
                }

                case FILE_SHARE: {
                    // An anonymous root is used so the returned list contains just the share, e.g.
                    // id 7 yields a one-element list holding share 7's node.
                    rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                    NasFileShare nasFileShare = gr.get(NasFileShare.class, id);
                    appendTo(rootNode, CollectionUtils.arl(nasFileShare));
                    break;
                }

                default:
                    throw new FeatureNotSupportedException();
            }

            // A root whose children were never set yields an empty list rather than null.
            return rootNode.getChildren()==null?  Collections.<InventoryNode> emptyList() : rootNode.getChildren();

        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }

    }

    @Override
    protected Class getDiscoveryItemClass() {
        // Tells the base collector which entity class backs NAS discovery items.
        return NasDiscoveryItem.class;
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The cast to NasDiscoveryItem fails for any other discovery item, and the result is
            // cast unchecked to the caller's T, so T must accept a NasDiscoveryItemDto.
            return (T) toDto((NasDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Expects the DTO produced by toDto; copies the NAS-specific fields, credentials included,
        // before the shared fields handled by convertCommonData.
        NasDiscoveryItemDto nasDIDto = (NasDiscoveryItemDto) discoveryItem;
        dto.setUsername(nasDIDto.getUsername()).setPassword(nasDIDto.getPassword()).
                setPath(nasDIDto.getPath()).setCapacity(nasDIDto.getCapacity()).
                setTransporterId(nasDIDto.getTransporterId()).setTransporterName(nasDIDto.getTransporterName()).
                setAdvancedMountOptions(nasDIDto.getAdvancedMountOptions()).setConnectionType(nasDIDto.getConnectionType());
        convertCommonData(nasDIDto, dto);
    }

    private NasDiscoveryItemDto toDto(NasDiscoveryItem di) throws InventoryCollectorException {
        // Lock state comes from the lock service, not from the entity.
        boolean locked = lockService.isLocked(di);
        TransporterHost th = di.getTransporterHost();
        // wasDiscoveredOnce is the negation of a pending create, so an item whose creation is
        // still pending reports false; wasEdited mirrors a pending change.
        NasDiscoveryItemDto dto = (NasDiscoveryItemDto) new NasDiscoveryItemDto().
                setVid(InventoryTypeService.toVid(di)).
                setName(di.getName()).
                setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState())).
                setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus())).
                setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus())).
                setPreventModification(di.getPreventModification()).
                setLocked(locked).
                setConfirmToProceed(di.getConfirmToProceed()).
                setWasDiscoveredOnce(!di.getStateInfo().getChangeStatus().createIsPending()).
                setWasEdited(di.getStateInfo().getChangeStatus().changeIsPending()).
                setProgress(di.getStateInfo().getProgress());

        dto.setUsername(di.getUsername()).setPath(di.getPath()).
                setAdvancedMountOptions(di.getAdvancedMountOptions()).
                setConnectionType(DtoHelperService.convertTo(ApiConstants.NAS_CONNECTION_TYPE.class, di.getConnectionType())).
                setTransporterId(th != null? th.getId() : null).
                setTransporterName(th != null? th.getName() : null);

        NasFileShare nasFileShare = nasFileShareService.getByDi(di);

        if (nasFileShare != null) {
            // Capacity and target vid are only set when a share exists for the item; otherwise
            // they keep the DTO's defaults.
            dto.setCapacity(nasFileShareService.getCapacity(nasFileShare)).setTargetVid(InventoryTypeService.toVid(nasFileShare));
        }

        Alert alert = di.getStateInfo().getAlert();
        // Alert code, title and description are copied only when the state info carries an alert.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).
                    setAlertTitle(alert.getTitle()).
                    setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isFiltered = filter != null && !filter.isEmpty();
            // Callers in this class always pass a null candidate root, so the root is an anonymous
            // node.
            InventoryNode root = candidateRoot == null? new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<InventoryNode>(1));
            // The child list is replaced unconditionally, so the root starts empty even when
            // created with children.
            root.setChildren(new ArrayList<InventoryNode>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            if (candidateRoot == null) {
                // Groups are registered before any share so that a group appears in the result
                // even when none of its shares are loaded.
                List<NasGroup> nasGroups = nasGroupService.getGroups();
                processNodes(nasGroups, context);
            }

            // With a filter only shares whose names partly match are loaded; without one all
            // shares come back sorted by name.
            Collection<NasFileShare> nasFileShares = loadFilteredIf(NasFileShare.class, filter);
            // No matching share still returns the groups registered above, or an empty list.
            if (nasFileShares.size() == 0)
                return root.getChildren();
            for (NasFileShare nasFileShare : nasFileShares) {
                // The share's group is resolved through the same context call used to register the
                // groups, so shares of one group are placed under that group's node.
                Identifiable container = nasFileShare.getNasGroup();

                InventoryNode parentNode = context.getOrCreateNode(container);
                InventoryNode node = inventoryNodeService.create(nasFileShare);

                // Nodes obtained from the context may have no child list yet, so one is created
                // before adding.
                if (parentNode.getChildren() == null) {
                    parentNode.setChildren(new ArrayList<InventoryNode>(5));
                }
                parentNode.addChild(node);
            }
            return root.getChildren();
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    private void processNodes(Collection<? extends Identifiable> objects, InventoryCollectContext context)
            throws InventoryNodeFactoryException {
        // A null collection is tolerated and registers nothing.
        if (objects != null) {
            for (Identifiable o : objects) {
                context.getOrCreateNode(o);
            }
        }
    }

    private <T extends Identifiable> List<T> loadFilteredIf(Class<T> clazz, @N String filter, Object... attrNameValuePairs) {
        // An empty string counts as no filter: for example "" loads every entity sorted by name,
        // while "ab" runs a partial-name search; the attribute pairs are passed through to either
        // query unchanged.
        return filter != null && !filter.isEmpty() ? gr.searchByPartialName(clazz, filter, attrNameValuePairs) : gr.getSortedByName(clazz, attrNameValuePairs);
    }

    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        // Adds one child node per item in the collection's iteration order; the collection itself
        // must not be null.
        for (Identifiable item: items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }

    @Override
    protected InventoryNode listChildren(final Long id, final String type, final Set<String> includeTypes,
                                         final Set<String> excludeTypes, final List<String> selectedItems,
                                         final List<DataFilterCriterion> additionalFilters) throws Exception {
        InventoryNode rootNode;

        // Two modes: without a valid id the requested types are listed flat under an anonymous
        // root, otherwise the node for the given id and type is built with its children.
        if (!ValidationUtils.isValidId(id)) {
            // no parent given: list all objects of the requested types directly under an empty root
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
            // In this mode includeTypes is the only input and must be non-null.
            for (String requestedType: includeTypes) {
                NasConstants.TYPE targetType = NasConstants.TYPE.valueOf(requestedType);
                if (targetType == null) {
                    continue;
                }
                // The type info supplies the entity class used to load every instance sorted by
                // name.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);

                switch (targetType) {

                    case NAS_DISCOVERY_ITEM:
                    case FILE_SHARE:{
                        List<? extends Identifiable> list = gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    }
                    // Requesting groups, or any other type, in this flat mode is rejected with
                    // FeatureNotSupportedException.
                    default:
                        throw new FeatureNotSupportedException();

                }
            }

        } else {
            NasConstants.TYPE sourceNodeType = NasConstants.TYPE.valueOf(type);
            switch (sourceNodeType) {

                case NAS_DISCOVERY_ITEM: {
                    NasDiscoveryItem di = gr.get(NasDiscoveryItem.class, id);
                    NasFileShare nasFileShare = nasFileShareService.getByDi(di);
                    // A discovery item without a share gives an anonymous root with an empty child
                    // list.
                    if (nasFileShare == null) {
                        rootNode = new InventoryNodeImpl().setChildren(new ArrayList<InventoryNode>(5));
                        break;
                    }
                    // When a share exists, the returned root is built from the share rather than
                    // from the discovery item.
                    rootNode = inventoryNodeService.createWithChildren(nasFileShare, new ArrayList<>(5));
                    appendTo(rootNode, Arrays.asList(nasFileShare));
                    break;
                }

                case NAS_GROUP: {
                    NasGroup nasGroup = gr.get(NasGroup.class, id);
                    rootNode = inventoryNodeService.createWithChildren(nasGroup, new ArrayList<>(5));

                    // Shares are attached only when canInclude permits the file share type for the
                    // given include and exclude sets; otherwise the group node keeps an empty
                    // child list.
                    if(canInclude(NasConstants.TYPE.FILE_SHARE, includeTypes, excludeTypes) ) {
                        Collection<NasFileShare> vms = nasFileShareService.getByNasGroup(nasGroup);
                        appendTo(rootNode, vms);
                    }

                    break;
                }

                case FILE_SHARE: {
                    NasFileShare nas = gr.get(NasFileShare.class, id);
                    // A share has no children of its own here, so its node is returned with an
                    // empty child list.
                    rootNode = inventoryNodeService.createWithChildren(nas, new ArrayList<>(5));
                    break;
                }

                default:
                    throw new FeatureNotSupportedException();
            }
        }

        return rootNode;

    }

}
