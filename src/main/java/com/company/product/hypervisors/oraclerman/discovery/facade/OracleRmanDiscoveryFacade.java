/*
 * Remote-callable facade over Oracle RMAN discovery items that lists, reads, creates, updates,
 * rolls back and refreshes them. Every public method wraps any Throwable in
 * OracleRmanDiscoveryException. Reads load entities through GenericResolver and turn them into
 * DTOs with the ORACLERMAN InventoryCollector. Writes check the input, build a core request
 * object, pass it to OracleRmanDiscoveryService and then queue an asynchronous refresh of the
 * item. Lookups by id or vid go through getDi, which checks the vid type and that the item exists,
 * and for writes also checks the prevent-modification flag.
 */
package com.company.product.hypervisors.oraclerman.discovery.facade;

import com.company.product.api.hypervisors.oraclerman.discovery.OracleRmanDiscovery;
import com.company.product.api.hypervisors.oraclerman.discovery.OracleRmanDiscoveryException;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.CreateOracleRmanDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.GetOracleRmanDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.OracleRmanDiscoveryItemDto;
import com.company.product.api.hypervisors.oraclerman.discovery.dto.UpdateOracleRmanDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(OracleRmanDiscovery.class)
public class OracleRmanDiscoveryFacade implements OracleRmanDiscovery {

    /**
     * Used for bulk reads, for lookups by vid and for reattaching an item after an update.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private OracleRmanDiscoveryService oracleRmanDiscoveryService;

    @Autowired
    private OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_RMAN_DI")
    public GetOracleRmanDiscoveryItemStatesResponseDto getDiscoveryItems() throws OracleRmanDiscoveryException {
        try {
            // items serves only to presize dtoList; the DTOs are built in a second pass through
            // iterateAll.
            List<OracleRmanDiscoveryItem> items = gr.getAll(OracleRmanDiscoveryItem.class);
            List<OracleRmanDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(OracleRmanDiscoveryItem.class, item -> {
                try {
                    // The collector is looked up again for each item. Its checked exception cannot
                    // leave the lambda, so it is wrapped in a RuntimeException, and the outer
                    // catch wraps that again in OracleRmanDiscoveryException.
                    dtoList.add((OracleRmanDiscoveryItemDto) getOracleRmanInvetoryCollector().convertToDIDto(item));
                } catch (InventoryCollectorException e) {
                    throw new RuntimeException(e);
                }
            });
            return new GetOracleRmanDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_RMAN_DI")
    public OracleRmanDiscoveryItemDto getDiscoveryItem(Long id) throws OracleRmanDiscoveryException {
        try {
            // Passing false means an item with prevent-modification set can still be read.
            OracleRmanDiscoveryItem di = getDi(id, false);
            return (OracleRmanDiscoveryItemDto) getOracleRmanInvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_RMAN_DI")
    public void updateLastViewed(Long id) throws OracleRmanDiscoveryException {
        try {
            // The raw id goes straight to the item service, without the type and existence checks
            // that getDi does.
            oracleRmanDiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RMAN_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE, value = true)
    public void create(CreateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException {
        try {
            String hostnameOrIp = request.getHost();
            // Checks the host against the range 1 to 256 and fails with the given message key. The
            // failure is caught below and rethrown wrapped.
            ValidationUtils.assertInRange(hostnameOrIp, 1, 256, "common.error.not.in.valid.range", "hostnameOrIp");
            request.setHost(hostnameOrIp);

            // The item is persisted by the core service before the refresh is queued, so the
            // refresh always works on a stored item.
            OracleRmanDiscoveryItem di = createDiForHostnameOrIp(hostnameOrIp, request);

            // Starts discovery for the new item asynchronously, so create returns before the
            // database host is contacted.
            refreshAfterChange(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RMAN_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE, value = true)
    public void update(UpdateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException {
        try {
            // Passing true makes the lookup refuse items that have prevent-modification set.
            OracleRmanDiscoveryItem di = getDi(request.getVid(), true);

            // False while the item's initial creation is still pending, meaning it has not yet
            // been discovered.
            boolean wasDiscoveredOnce = !di.getStateInfo().getChangeStatus().createIsPending();

            // A placeholder password from the client means the stored one is kept
            if ("$FAKE_PASSWORD$".equals(request.getOsPassword())) {
                // The stored password is copied into the request so that updateDi sends the
                // existing credential rather than the placeholder.
                request.setOsPassword(di.getOsPassword());
            }
            if ("$FAKE_PASSWORD$".equals(request.getDbPassword())) {
                request.setDbPassword(di.getDbPassword());
            }

            // The host is checked again only while creation is still pending; after the first
            // discovery the request's host is passed on unchecked.
            if (!wasDiscoveredOnce) {
                String hostnameOrIp = request.getHost();

                ValidationUtils.assertInRange(hostnameOrIp, 1, 256, "common.error.not.in.valid.range", "hostnameOrIps");

                request.setHost(hostnameOrIp);
            }

            updateDi(di, request);
            // The item is reattached before its change status is read, so the check below sees the
            // state as it stands after the update.
            di = gr.reattach(di);

            // A refresh is queued only when the update recorded changes; if no field differs, no
            // rediscovery runs.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_RMAN_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE, value = true)
    public void rollback(String vid) throws OracleRmanDiscoveryException {
        try {
            // This lookup takes the vid string directly and refuses items that have
            // prevent-modification set.
            OracleRmanDiscoveryItem di = getDi(vid, true);
            oracleRmanDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_RMAN_DI")
    public void refreshAll() throws OracleRmanDiscoveryException {
        try {
            // The setters return the base request type, hence the cast. The request is made
            // asynchronous and asks the service to skip rather than wait when its lock cannot be
            // taken.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest().setAsync(true).setSkipOnLockFail(true);

            oracleRmanDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryException(t);
        }
    }

    /**
     * Shared by create and update. It refreshes one item asynchronously and names ALERT as the
     * preferred target for errors.
     */
    private void refreshAfterChange(OracleRmanDiscoveryItem di) throws OracleRmanDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        oracleRmanDiscoveryService.refresh(request);
    }

    private OracleRmanDiscoveryItem getDi(Long id, boolean checkPreventModification) throws OracleRmanDiscoveryException {
        // Builds the vid from the discovery item type constant and the numeric id, then delegates
        // to the vid overload.
        return getDi(InventoryTypeService.toVid(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private OracleRmanDiscoveryItem getDi(String vid, boolean checkPreventModification) throws OracleRmanDiscoveryException {
        try {
            // Rejects a vid that belongs to another inventory type before any lookup, with a
            // localized invalid-type message.
            if (!InventoryUtils.is(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, vid)) {
                throw new OracleRmanDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            OracleRmanDiscoveryItem di = InventoryUtils.get(gr, vid);

            // A vid with no stored item fails here with the "common.no.item" key.
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification) {
                if (di.getPreventModification()) {
                    throw new OracleRmanDiscoveryException(Lang.get("common.prevent.modification"));
                }
            }

            return di;
        } catch (Exception e) {
            // Every failure, including the OracleRmanDiscoveryException thrown above, leaves
            // wrapped in a new OracleRmanDiscoveryException, so callers receive it nested.
            throw new OracleRmanDiscoveryException(e);
        }
    }

    /**
     * Copies the DTO fields one by one into the core create request. The type goes through
     * DtoHelperService to become OracleRmanDiscoveryItem.TYPE.
     */
    private OracleRmanDiscoveryItem createDi(CreateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException {
        try {
            CreateOracleRmanDiscoveryItemRequest
                serviceRequest =
                new CreateOracleRmanDiscoveryItemRequest()
                .setName(request.getName())
                .setType(DtoHelperService.convertTo(OracleRmanDiscoveryItem.TYPE.class, request.getType()))
                .setDatabaseSid(request.getDatabaseSid())
                .setHost(request.getHost())
                .setSshPort(request.getSshPort())
                .setOsUsername(request.getOsUsername())
                .setOsPassword(request.getOsPassword())
                .setDbUsername(request.getDbUsername())
                .setDbPassword(request.getDbPassword());

            // The core service creates the item and returns it, and create then hands that item to
            // the refresh.
            return oracleRmanDiscoveryService.create(serviceRequest);
        } catch (Exception e) {
            throw new OracleRmanDiscoveryException(e);
        }
    }

    /**
     * Builds the core update request from the target item and the DTO fields, including the
     * confirmed flag. The cast is needed because the chained setters return a base request type.
     */
    private OracleRmanDiscoveryItem updateDi(OracleRmanDiscoveryItem di, UpdateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException {
        try {
            UpdateOracleRmanDiscoveryItemRequest
                serviceRequest =
                (UpdateOracleRmanDiscoveryItemRequest) new UpdateOracleRmanDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setConfirmed(request.getConfirmed())
                .setDatabaseSid(request.getDatabaseSid())
                .setName(request.getName())
                .setType(DtoHelperService.convertTo(OracleRmanDiscoveryItem.TYPE.class, request.getType()))
                .setHost(request.getHost())
                .setSshPort(request.getSshPort())
                .setOsUsername(request.getOsUsername())
                .setOsPassword(request.getOsPassword())
                .setDbUsername(request.getDbUsername())
                .setDbPassword(request.getDbPassword());

            // Whatever the core service returns is passed back to the caller.
            return oracleRmanDiscoveryService.update(serviceRequest);
        } catch (Exception e) {
            throw new OracleRmanDiscoveryException(e);
        }
    }

    private OracleRmanDiscoveryItem createDiForHostnameOrIp(String hostnameOrIp, CreateOracleRmanDiscoveryItemRequestDto request) throws OracleRmanDiscoveryException {
        try {
            // Writes the host into the DTO, because createDi reads it from there.
            request.setHost(hostnameOrIp);
            return createDi(request);
        } catch (Exception e) {
            throw new OracleRmanDiscoveryException(e);
        }
    }

    private InventoryCollector getOracleRmanInvetoryCollector() {
        // Picks the collector registered under the ORACLERMAN key among all registered
        // InventoryCollector integrations.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.ORACLERMAN);
    }

}
