/*
 * Builds the Azure blob inventory tree for the shared inventory framework, and converts Azure
 * discovery items into DTOs. collect resolves an optional root vid to an entity and passes it to
 * collectVirtualEnvironmentView, which decides what to load: with no root, every discovery item
 * and then every blob container, each sorted by name; with a discovery-item root, only that item's
 * containers. Each loaded entity goes through an AzureInventoryCollectContext built around the
 * root node, which gets or creates the inventory node, and the root's children are returned. On
 * the DTO side, toDto gathers lock status, state, container count and alert into an
 * AzureDiscoveryItemDto, and convertSpecificDetail copies the Azure fields from such a DTO into an
 * inventory DTO.
 */
package com.company.product.hypervisors.azure.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.azure.discovery.dto.AzureDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AzureInventoryCollector extends AbstractInventoryCollector {
    @Autowired
    private AzureBlobContainerService azureBlobContainerService;
    @Autowired
    private LockService lockService;

    /**
     * Only the Azure blob environment view is offered by this collector.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT);
    }

    /**
     * Discovery items and blob containers are the two Azure types that can be listed.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, AzureConstants.TYPE.AZURE_BLOB_CONTAINER);
    }

    /**
     * noRollbackFor = Throwable stops a failure from marking the read-only transaction for
     * rollback, and every throwable reaches the caller as an InventoryCollectorException.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<InventoryNode> collect(final CollectInventoryRequest request) throws InventoryCollectorException {

        try {
            final List<InventoryNode> list;
            // The switch has only a default branch, so every view type takes the same path and the
            // view type is just passed along.
            switch (request.getViewType()) {
                default:
                    final String rootVid = request.getRootNodeVid();
                    if (rootVid != null) {
                        // The vid is turned into its entity using the resolver inherited from the
                        // base collector.
                        final Identifiable root = InventoryUtils.get(gr, rootVid);

                        list = collectVirtualEnvironmentView(root, null, request.getViewType());
                    } else {
                        // With no root vid the whole Azure environment is listed. The filter is
                        // null on both paths, so the filtered branch below is never taken from
                        // here.
                        list = collectVirtualEnvironmentView(null, null, request.getViewType());
                    }
            }

            return list;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected InventoryNode listChildren(final Long id, final String type, final Set<String> includeTypes,
            final Set<String> excludeTypes, final List<String> selectedItems,
            final List<DataFilterCriterion> additionalFilters) throws Exception {
        return null;
    }

    @Override
    public List<InventoryNode> search(final SearchInventoryRequest request) throws InventoryCollectorException {
        return null;
    }

    @Override
    public List<InventoryNode> getVirtualMachines(final Long id, final String type) throws Exception {
        return null;
    }

    @Override
    protected Class getDiscoveryItemClass() {
        return AzureDiscoveryItem.class;
    }

    /**
     * The cast assumes an AzureDiscoveryItemDto, and any other DTO type fails with
     * ClassCastException. The Azure-specific fields are copied first, and then the base class
     * fills in the common data.
     */
    @Override
    protected void convertSpecificDetail(final DiscoveryItemDto discoveryItem, final InventoryDiscoveryItemDto dto) {
        final AzureDiscoveryItemDto azureDIDto = (AzureDiscoveryItemDto) discoveryItem;

        dto.setStorageAccount(azureDIDto.getStorageAccount()).setTenantId(azureDIDto.getTenantId())
                .setClientSecret(azureDIDto.getClientSecret())
                .setAzureBlobContainerCount(azureDIDto.getAzureBlobContainerCount())
                .setStorageAccountType(azureDIDto.getStorageAccountType()).setClientId(azureDIDto.getClientId());
        convertCommonData(azureDIDto, dto);
    }

    /**
     * The cast to T is unchecked, so a wrong T only fails at the caller. A non-Azure item fails
     * the inner cast, and that error is wrapped like every other throwable.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem discoveryItem)
            throws InventoryCollectorException {
        try {
            return (T) toDto((AzureDiscoveryItem) discoveryItem);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Fills the generic discovery-item fields first, then the Azure fields, then the alert fields.
     * The same vid is used as both the vid and the target vid.
     */
    private AzureDiscoveryItemDto toDto(final AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        // Lock status
        final boolean locked = lockService.isLocked(di);
        final String diVid = InventoryTypeService.toVid(di);
        final StateInfo si = di.getStateInfo();
        final AzureDiscoveryItemDto dto = (AzureDiscoveryItemDto) new AzureDiscoveryItemDto().setVid(diVid).setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(
                        DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification()).setLocked(locked)
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending()).setProgress(si.getProgress());

        // The count comes from a separate service query, not from the entity itself. A service
        // failure propagates and is wrapped by convertToDIDto.
        final int blobContainerCount = azureBlobContainerService.getAzureBlobContainerCount(di);

        dto.setStorageAccount(di.getStorageAccount()).setTenantId(di.getTenantId()).setClientId(di.getClientId())
                .setClientSecret(di.getClientSecret()).setAzureBlobContainerCount(blobContainerCount)
                .setStorageAccountType(
                        DtoHelperService.convertTo(ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE.class, di.getStorageAccountType()))
                .setTargetVid(diVid);

        // The alert fields are set only when an alert is present; otherwise they are left unset.
        final Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode()).setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        return dto;
    }

    /**
     * Both callers pass a null filter, so isFiltered is false from collect. Any other type of root
     * is rejected with FeatureNotSupportedException, which collect wraps.
     */
    private List<InventoryNode> collectVirtualEnvironmentView(@N final Identifiable candidateRoot,
                                                              @N final String filter, final ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryNodeFactoryException, AzureBlobContainerServiceException {

        ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT.equals(viewType);

        // A null or empty filter counts as unfiltered. For example, "" gives false and "abc" gives
        // true.
        boolean isFiltered = filter != null && !filter.isEmpty();

        // Filtering is not supported when listing from a given root.
        if (candidateRoot != null && isFiltered) {
            throw new FeatureNotSupportedException();
        }

        // Without a root, a bare node serves as an invisible container whose children are the
        // result. With a root, the node service builds the node from the entity.
        final InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() :
                inventoryNodeService.create(candidateRoot);
        // A fresh list is set so the returned children list is never null. The capacity of 5 is
        // only a size hint.
        root.setChildren(new ArrayList<InventoryNode>(5));

        // Setup Azure hierarchy context
        final AzureInventoryCollectContext context = new AzureInventoryCollectContext(root, inventoryNodeService,
                isFiltered);

        List<AzureDiscoveryItem> azureDiscoveryItems = null;
        List<AzureBlobContainer> azureBlobContainers = null;

        // With a discovery-item root, azureDiscoveryItems stays null, so only that item's
        // containers are processed below.
        if (candidateRoot instanceof AzureDiscoveryItem) {
            azureBlobContainers = azureBlobContainerService.getByDiscoveryItem((AzureDiscoveryItem) candidateRoot);
        } else if (candidateRoot == null) {
            azureDiscoveryItems = gr.getAllSortedByName(AzureDiscoveryItem.class);
            azureBlobContainers = gr.getAllSortedByName(AzureBlobContainer.class);
        } else {
            throw new FeatureNotSupportedException();
        }

        // Discovery items are handed to the context before containers. A null list is skipped by
        // processNodes.
        processNodes(azureDiscoveryItems, context);
        processNodes(azureBlobContainers, context);

        // This is the root's children list as filled in by the context.
        return root.getChildren();
    }

    /**
     * A null collection does nothing. Each object gets its node from the context, and only a null
     * children list is replaced, so existing children are kept.
     */
    private void processNodes(Collection<? extends Identifiable> objects,
                              final AzureInventoryCollectContext context) throws InventoryNodeFactoryException {
        if (objects != null) {
            for (Identifiable o : objects) {
                final InventoryNode node = context.getOrCreateNode(o);

                // Ensure that we can have empty children lists
                if (node.getChildren() == null) {
                    node.setChildren(new ArrayList<>());
                }
            }
        }
    }
}
