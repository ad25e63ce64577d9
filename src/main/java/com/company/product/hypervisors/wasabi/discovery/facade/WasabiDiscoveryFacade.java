/*
 * Turns remote calls on Wasabi discovery items into WasabiDiscoveryService requests, and turns
 * stored items into DTOs through the InventoryCollector registered for Wasabi. Update, rollback
 * and single-item reads first resolve the item from its vid with getDi, which checks the inventory
 * type and, for calls that change the item, its prevent-modification flag. Create, and an update
 * that leaves changes behind, then call refreshAfterChange, which asks for an asynchronous refresh
 * of that one item. refreshAll instead starts an asynchronous refresh of every item.
 */
package com.company.product.hypervisors.wasabi.discovery.facade;

import com.company.product.api.hypervisors.wasabi.discovery.WasabiDiscovery;
import com.company.product.api.hypervisors.wasabi.discovery.WasabiDiscoveryException;
import com.company.product.api.hypervisors.wasabi.discovery.dto.CreateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.GetWasabiDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.UpdateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.WasabiDiscoveryService;
import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remote API for Wasabi accounts. Adding or editing an account starts its refresh in the
 * background; failures of that refresh show on the account as its alert. Every method wraps its
 * failures in WasabiDiscoveryException.
 */
@Service
@RemotingApiAction(WasabiDiscovery.class)
public class WasabiDiscoveryFacade implements WasabiDiscovery {

    /**
     * When the request's secret equals this constant, update passes null as the secret, so this
     * text is not handed to the service as a new secret key.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;
    @Autowired
    private WasabiDiscoveryService wasabiDiscoveryService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public Long create(CreateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException {
        try {
            // A blank name falls back to the access key, so an account created without a name is
            // listed under its key. The type is always WASABI, whatever the caller sends.
            WasabiDiscoveryItem di = wasabiDiscoveryService.create(new CreateWasabiDiscoveryItemRequest()
                    .setName(StringUtils.isEmpty(request.getName()) ? request.getAccessKey() : request.getName())
                    .setType(WasabiDiscoveryItem.TYPE.WASABI)
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey()));
            // The refresh is only started here, not awaited, so the id is returned while discovery
            // may still be running.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public void update(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException {
        try {
            // Passing true makes getDi reject an item flagged prevent-modification before any
            // change request is built.
            WasabiDiscoveryItem di = getDi(request.getVid(), true);
            // No type is set on the request, so an update from this API never asks to change the
            // item's type.
            UpdateWasabiDiscoveryItemRequest serviceRequest = (UpdateWasabiDiscoveryItemRequest) new UpdateWasabiDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(FAKE_PASSWORD.equals(request.getSecretAccessKey()) ? null : request.getSecretAccessKey());
            di = wasabiDiscoveryService.update(serviceRequest);
            // A refresh is started only for a returned item whose change status reports changes. A
            // null result, or an edit with nothing left pending, ends the call without a refresh.
            if (di != null && di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_WASABI, value = true)
    public void rollback(String vid) throws WasabiDiscoveryException {
        try {
            // As in update, getDi refuses items flagged prevent-modification before the service
            // undoes anything.
            wasabiDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public GetWasabiDiscoveryItemStatesResponseDto getDiscoveryItems() throws WasabiDiscoveryException {
        try {
            List<WasabiDiscoveryItemDto> items = new ArrayList<>();
            // Items are converted one by one in the order gr.getAll returns them. A failing
            // conversion aborts the whole listing rather than skipping that item.
            for (WasabiDiscoveryItem di : gr.getAll(WasabiDiscoveryItem.class)) {
                items.add(getCollector().convertToDIDto(di));
            }
            return new GetWasabiDiscoveryItemStatesResponseDto().setItems(items);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public WasabiDiscoveryItemDto getDiscoveryItem(Long id) throws WasabiDiscoveryException {
        try {
            // The numeric id is turned into a vid of the discovery-item type, so getDi's type
            // check always passes here. False skips the prevent-modification check, because
            // reading changes nothing.
            return getCollector().convertToDIDto(getDi(InventoryTypeService.toVid(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    public void refreshAll() throws WasabiDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = new RefreshAllDiscoveryItemsRequest();
            // Asynchronous, with skipOnLockFail set, just as refreshOrphanedDiscoveryItems sets it
            // for its own refreshes.
            request.setAsync(true);
            request.setSkipOnLockFail(true);
            wasabiDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new WasabiDiscoveryException(t);
        }
    }

    /**
     * Shared by create and update. The refresh is asynchronous, so the remote call returns at
     * once, and ALERT is the preferred target for the refresh's errors.
     */
    private void refreshAfterChange(WasabiDiscoveryItem di) throws Exception {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        request.setAsync(true);
        request.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        wasabiDiscoveryService.refresh(request);
    }

    /**
     * The type check runs before any lookup, so a vid of another inventory type fails with the
     * invalid-type message without touching storage. Lookup failures are wrapped, and the
     * modification flag is checked only when asked.
     */
    private WasabiDiscoveryItem getDi(String vid, boolean checkPreventModification) throws WasabiDiscoveryException {
        if (!InventoryUtils.is(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, vid)) {
            throw new WasabiDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        WasabiDiscoveryItem di;
        try {
            di = InventoryUtils.getExisting(gr, vid);
        } catch (Exception e) {
            throw new WasabiDiscoveryException(e);
        }
        if (checkPreventModification && di.getPreventModification()) {
            throw new WasabiDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    /**
     * Looked up on every call from all InventoryCollector integrations, keyed by the Wasabi
     * hypervisor type.
     */
    private InventoryCollector getCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.WASABI);
    }
}
