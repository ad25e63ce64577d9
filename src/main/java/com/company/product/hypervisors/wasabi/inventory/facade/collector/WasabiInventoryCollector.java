/*
 * Builds the inventory tree for the Wasabi environment view, with accounts (discovery items) and
 * their regions, and turns accounts into display DTOs. Both collect and search go through
 * collectVirtualEnvironmentView. It either expands one chosen account into its regions, or loads
 * all accounts and regions, matched by partial name when a filter is given, and removes those tied
 * to the WASABI account type. It then registers them in an InventoryCollectContext built around a
 * root node and returns the root's children. listChildren serves expansion one level at a time by
 * id and type. toDto assembles an account's state, lock flag, regions, bucket count and alert.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;
import com.company.product.api.hypervisors.wasabi.inventory.model.WasabiRegionNodeDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiBucketServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiRegionServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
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
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class WasabiInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private WasabiRegionService wasabiRegionService;

    @Autowired
    private WasabiBucketService wasabiBucketService;

    @Autowired
    private WasabiDiscoveryItemService wasabiDiscoveryItemService;

    @Autowired
    private LockService lockService;


    /**
     * This view type is the only one advertised, although collect does not branch on the view
     * type.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.WASABI_ENVIRONMENT);
    }

    /**
     * These are the two types that listChildren handles when it is called without a valid id.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, WasabiConstants.TYPE.WASABI_REGION);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            switch (request.getViewType()) {
                default: {
                    final String rootVid = request.getRootNodeVid();
                    if (rootVid != null) {
                        // The vid is resolved to its entity. An entity that is not an account is
                        // rejected later with FeatureNotSupportedException.
                        final Identifiable root = (Identifiable) InventoryUtils.get(this.gr, rootVid);
                        return collectVirtualEnvironmentView(root, null, request.getViewType());
                    } else {
                        return collectVirtualEnvironmentView(null, null, request.getViewType());
                    }
                }
            }
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * A root and a non-empty filter together are rejected, and a root must be a
     * WasabiDiscoveryItem. The result is the root's child list, not the root node itself.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(final @N Identifiable candidateRoot, final @N String filter,
                                                              final ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isVirtualEnvViewType = ApiConstants.INVENTORY_VIEW_TYPE.WASABI_ENVIRONMENT.equals(viewType);
            boolean isFiltered = (filter != null && !filter.isEmpty());
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }
            // Without a root, a bare InventoryNodeImpl serves only as a holder whose children
            // become the result. With a root, the node is built from that entity.
            final InventoryNode root = (candidateRoot == null ? new InventoryNodeImpl() : this.inventoryNodeService.create(candidateRoot));
            // Setting a child list up front gives the method a list to return even when no account
            // or region is found.
            root.setChildren(new ArrayList<>(5));
            final InventoryCollectContext context = new InventoryCollectContext(root, this.inventoryNodeService, isFiltered);

            // This stays null when a root is given. processNodes skips null, so in that case only
            // region nodes are registered.
            List<WasabiDiscoveryItem> wasabiDiscoveryItems = null;
            List<WasabiRegion> regions;
            if (candidateRoot != null) {
                if (!(candidateRoot instanceof WasabiDiscoveryItem)) {
                    throw new FeatureNotSupportedException();
                }

                // Only this account's regions are loaded, and the WASABI-type exclusion below is
                // not applied on this branch.
                regions = this.wasabiRegionService.get((WasabiDiscoveryItem) candidateRoot);
            } else {
                // Accounts and regions are matched against the filter separately, so a search
                // hitting only a region name still returns that region.
                wasabiDiscoveryItems = loadFilteredIf(WasabiDiscoveryItem.class, filter);
                regions = loadFilteredIf(WasabiRegion.class, filter);

                // removeIf changes the loaded lists in place. An account of type WASABI is
                // dropped, and so is every region whose account has that type.
                excludeWasabiDiscoveryItems(wasabiDiscoveryItems);
                excludeWasabiRegions(regions);
            }

            processNodes(wasabiDiscoveryItems, context);
            processNodes(regions, context);

            // Region nodes are looked up again in the context after both passes and marked with
            // setNoChildren. The cast relies on the node built for a WasabiRegion being a
            // WasabiRegionNodeDto.
            for (final WasabiRegion region : regions) {
                WasabiRegionNodeDto regionNode = (WasabiRegionNodeDto) context.getOrCreateNode(region);
                regionNode.setNoChildren();
            }
            return root.getChildren();
        } catch (final Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * A null collection is a no-op. Otherwise every object gets its node from the context, and a
     * node whose children are null receives an empty list.
     */
    private void processNodes(final Collection<? extends Identifiable> objects, final InventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (final Identifiable o : objects) {
                final InventoryNode node = context.getOrCreateNode(o);
                if (node.getChildren() == null) {
                    node.setChildren(new ArrayList<InventoryNode>());
                }
            }
        }
    }

    private void excludeWasabiDiscoveryItems(Collection<WasabiDiscoveryItem> discoveryItems) {
        if (discoveryItems != null) {
            discoveryItems.removeIf(discoveryItem -> discoveryItem.getType() == WasabiDiscoveryItem.TYPE.WASABI);
        }
    }

    /**
     * Regions are judged by their owning account's type, so they disappear together with the
     * accounts removed above.
     */
    private void excludeWasabiRegions(Collection<WasabiRegion> wasabiRegions) {
        if (wasabiRegions != null) {
            wasabiRegions.removeIf(region -> region.getDiscoveryItem().getType() == WasabiDiscoveryItem.TYPE.WASABI);
        }
    }


    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
        // Searching never has a root, so the filter is always allowed here.
        return collectVirtualEnvironmentView(null, request.getFilter(), request.getViewType());
    }


    @Override
    public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws Exception {
        return null;
    }

    @Override
    protected InventoryNode listChildren(final Long id, final String type, final @N Set<String> includeTypes, final @N Set<String> excludeTypes, final @N List<String> selectedItems, final @N List<DataFilterCriterion> additionalFilters) throws Exception {
        // Without a valid id, the top level is listed: every account and/or region, sorted by
        // name, for each requested type. No WASABI-type exclusion applies on this path.
        if (!ValidationUtils.isValidId(id)) {
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            for (final String requestedType : includeTypes) {
                // Type names that WasabiConstants.TYPE does not recognise are skipped, while
                // recognised types other than account and region throw
                // FeatureNotSupportedException.
                final WasabiConstants.TYPE targetType = WasabiConstants.TYPE.getByValue(requestedType);
                if (targetType == null) {
                    continue;
                }

                final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);
                switch (targetType) {
                    case WASABI_DISCOVERY_ITEM:
                    case WASABI_REGION: {
                        final List<? extends Identifiable> list = this.gr.getAllSortedByName(typeInfo.getClazz());
                        appendTo(rootNode, list);
                        break;
                    }

                    default: {
                        throw new FeatureNotSupportedException();
                    }
                }
            }
            return rootNode;
        }

        // valueOf requires type to be exactly an enum constant name and throws
        // IllegalArgumentException otherwise.
        WasabiConstants.TYPE sourceNodeType = WasabiConstants.TYPE.valueOf(type);
        switch (sourceNodeType) {
            case WASABI_DISCOVERY_ITEM: {
                final WasabiDiscoveryItem di = this.gr.get(WasabiDiscoveryItem.class, id);
                final InventoryNode rootNode = this.inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
                // canInclude checks the include and exclude sets. When regions are not allowed,
                // the account node is returned with an empty child list.
                if (canInclude(WasabiConstants.TYPE.WASABI_REGION, includeTypes, excludeTypes)) {
                    appendTo(rootNode, this.wasabiRegionService.get(di));
                }
                return rootNode;
            }

            case WASABI_REGION: {
                final WasabiRegion region = this.gr.get(WasabiRegion.class, id);
                // A region expands to a node with an empty child list.
                return this.inventoryNodeService.createWithChildren(region, new ArrayList<>(5));
            }


            default: {
                throw new FeatureNotSupportedException();
            }
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return WasabiDiscoveryItem.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            return (T) toDto((WasabiDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // The item must be a WasabiDiscoveryItemDto, as toDto produces. Wasabi-specific fields are
        // copied first and the shared fields last.
        WasabiDiscoveryItemDto wasabiDIDto = (WasabiDiscoveryItemDto) discoveryItem;
        dto.setAccessKey(wasabiDIDto.getAccessKey())
                .setRegions(wasabiDIDto.getRegions())
                .setBucketCount(wasabiDIDto.getBucketCount())
                .setType(wasabiDIDto.getType());

        convertCommonData(wasabiDIDto, dto);
    }

    private WasabiDiscoveryItemDto toDto(final WasabiDiscoveryItem di) throws WasabiRegionServiceException, WasabiDiscoveryItemServiceException, WasabiBucketServiceException {
        final boolean locked = this.lockService.isLocked(di);

        String diVid = InventoryTypeService.toVid(di);
        StateInfo si = di.getStateInfo();
        // The region list and bucket count come from separate service calls, so each DTO costs
        // several lookups per account.
        List<String> discoveryRegions = this.wasabiDiscoveryItemService.getRegions(di);

        // The vid is computed once and reused as the target vid further down.
        WasabiDiscoveryItemDto dto = (WasabiDiscoveryItemDto) new WasabiDiscoveryItemDto().setVid(diVid)
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(locked)
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());

        int bucketCount = this.wasabiBucketService.getBucketCount(di);

        dto.setAccessKey(di.getAccessKey())
                .setType(DtoHelperService.convertTo(ApiConstants.WASABI_DI_TYPE.class, di.getType()))
                .setRegions(discoveryRegions)
                .setBucketCount(bucketCount)
                .setTargetVid(diVid);

        Alert alert = si.getAlert();
        // Alert fields are filled only when the state carries an alert; otherwise they are left
        // unset on the DTO.
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }

        return dto;
    }

    private <T extends Identifiable> List<T> loadFilteredIf(final Class<T> clazz, final @N String filter, final Object... attrNameValuePairs) {
        // A null or empty filter loads everything sorted by name, and any other filter does a
        // partial-name search. The extra attribute pairs are passed through unchanged, and the
        // callers here pass none.
        return filter != null && !filter.isEmpty() ? this.gr.searchByPartialName(clazz, filter, attrNameValuePairs) : this.gr.getSortedByName(clazz, attrNameValuePairs);
    }

    /**
     * One child node is added per item, in the collection's iteration order. An empty collection
     * adds nothing.
     */
    private void appendTo(final InventoryNode node, final Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (final Identifiable item : items) {
            node.addChild(this.inventoryNodeService.create(item));
        }
    }
}
