/*
 * Exposes Azure discovery items to remote clients. Every public call requires a permission, and
 * the four managing calls also require a license property. Each call turns the request data into a
 * service request for AzureDiscoveryService and reports any failure as AzureDiscoveryException.
 * Existing items are resolved through getDi, which checks the id's type, loads the item and, for
 * changing calls, refuses items flagged to prevent modification. After create, and after an update
 * that reports changes, refreshAfterChange starts an asynchronous refresh whose errors are
 * directed to alerts. Reads convert items to DTOs through the inventory collector registered for
 * Azure.
 */
package com.company.product.hypervisors.azure.discovery.facade;

import com.company.product.api.hypervisors.azure.discovery.AzureDiscovery;
import com.company.product.api.hypervisors.azure.discovery.AzureDiscoveryException;
import com.company.product.api.hypervisors.azure.discovery.dto.AzureDiscoveryItemDto;
import com.company.product.api.hypervisors.azure.discovery.dto.CreateAzureDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.azure.discovery.dto.GetAzureDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.azure.discovery.dto.UpdateAzureDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.AzureDiscoveryService;
import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AzureDiscovery.class)
public class AzureDiscoveryFacade implements AzureDiscovery {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private AzureDiscoveryService azureDiscoveryService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AZURE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AZURE, value = true)
    public Long create(CreateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException {
        try {
            // An empty or null name falls back to the client id, so every item gets a display
            // name.
            CreateAzureDiscoveryItemRequest serviceRequest = new CreateAzureDiscoveryItemRequest()
                    .setName(StringUtils.isEmpty(request.getName())? request.getClientId() : request.getName())
                    .setStorageAccount(request.getStorageAccount())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret());

            // The item is created first so that the refresh has a stored item to work on. Because
            // the refresh is asynchronous, create returns the id without waiting for discovery.
            AzureDiscoveryItem di = azureDiscoveryService.create(serviceRequest);
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AZURE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AZURE, value = true)
    public void update(UpdateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException {
        try {
            // Passing true rejects items flagged prevent-modification before the request is looked
            // at.
            AzureDiscoveryItem di = getDi(request.getVid(), true);
            // A masked secret means the stored secret is kept unchanged
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret())) {
                request.setClientSecret(null);
            }

            UpdateAzureDiscoveryItemRequest serviceRequest = (UpdateAzureDiscoveryItemRequest) new UpdateAzureDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(StringUtils.isEmpty(request.getName())? request.getClientId() : request.getName())
                    .setStorageAccount(request.getStorageAccount())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret());
            di = azureDiscoveryService.update(serviceRequest);
            // An update that changes nothing starts no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AZURE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AZURE, value = true)
    public List<OperationCheckResponseDto> canEdit(final UpdateAzureDiscoveryItemRequestDto request) throws AzureDiscoveryException {
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();
        try {
            // An empty vid, meaning nothing is saved yet, returns the empty list without any
            // lookup.
            if (StringUtils.isEmpty(request.getVid())) {
                return responseDtos;
            }

            final AzureDiscoveryItem di = getDi(request.getVid(), true);
            // A different tenant id or client id counts as critical, and so does any secret other
            // than the masked placeholder.
            final boolean isCriticalChange = !di.getTenantId().equals(request.getTenantId())
                    || !di.getClientId().equals(request.getClientId())
                    || !"$FAKE_PASSWORD$".equals(request.getClientSecret());

            if (isCriticalChange) {
                return responseDtos;
            }
            return responseDtos;
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AZURE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AZURE, value = true)
    public void rollback(final String vid) throws AzureDiscoveryException {
        try {
            // Rollback also refuses items flagged prevent-modification.
            AzureDiscoveryItem di = getDi(vid, true);
            azureDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_AZURE_DI")
    public GetAzureDiscoveryItemStatesResponseDto getDiscoveryItems() throws AzureDiscoveryException {
        try {
            // This first load only sizes the result list; iterateAll then passes each item to
            // toDto.
            final List<AzureDiscoveryItem> items = gr.getAll(AzureDiscoveryItem.class);
            final List<AzureDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(AzureDiscoveryItem.class, item -> {
                // The callback cannot throw checked exceptions, so they are wrapped in
                // RuntimeException, which the outer catch turns into AzureDiscoveryException. One
                // failing item therefore fails the whole listing.
                try {
                    dtoList.add(toDto(item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            return new GetAzureDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AZURE_DI")
    public AzureDiscoveryItemDto getDiscoveryItem(final Long id) throws AzureDiscoveryException {
        try {
            // false allows viewing even for items flagged prevent-modification.
            final AzureDiscoveryItem di = getDi(id, false);
            return toDto(di);
        } catch (Throwable t) {
            throw new AzureDiscoveryException(t);
        }
    }

    private void refreshAfterChange(AzureDiscoveryItem di) throws AzureDiscoveryServiceException {
        // The refresh is marked asynchronous and prefers alerts as its error target, so its
        // problems are reported there rather than through this request.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        azureDiscoveryService.refresh(request);
    }

    private AzureDiscoveryItemDto toDto(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // Reloads by id through getDi, so the type check applies before
            // conversion.
            final AzureDiscoveryItem vmDI = getDi(di.getId(), false);
            return (AzureDiscoveryItemDto) getAzureInvetoryCollector().convertToDIDto(vmDI);
        } catch (Throwable t) {
            // Every failure, including a type or lookup error from getDi, is rewrapped as
            // AzureBlobContainerServiceException.
            throw new AzureBlobContainerServiceException(t);
        }
    }

    private AzureDiscoveryItem getDi(Long id, boolean checkPreventModification) throws AzureDiscoveryException {
        // Builds the vid from the discovery-item type and the numeric id, so both overloads share
        // one lookup path.
        return getDi(InventoryTypeService.toVid(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private AzureDiscoveryItem getDi(String vid, boolean checkPreventModification) throws AzureDiscoveryException {
        try {
            // Checking the type first stops a vid of another inventory type from being loaded and
            // then failing the cast to AzureDiscoveryItem.
            if (!InventoryUtils.is(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, vid)) {
                throw new AzureDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            AzureDiscoveryItem di = (AzureDiscoveryItem) InventoryUtils.getExisting(gr, vid);
            // Only changing callers pass true; the flag is read from the stored item.
            if (checkPreventModification && di.getPreventModification()) {
                throw new AzureDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new AzureDiscoveryException(e);
        }
    }

    private InventoryCollector getAzureInvetoryCollector () {
        // Picks the collector registered under the Azure hypervisor type; toDto casts what it
        // returns to AzureDiscoveryItemDto.
        return integrationLocatorService.getIntegrations(InventoryCollector.class)
                .get(CommonConstants.HvType.AZURE);
    }
}
