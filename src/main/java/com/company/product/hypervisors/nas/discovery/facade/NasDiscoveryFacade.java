/*
 * Exposes NAS discovery items to remote clients. It lists and reads items as DTOs through the NAS
 * InventoryCollector, and turns create, update, rollback and refresh-all calls into core requests
 * for NasDiscoveryService. Create and update resolve the transporter by id; each successful
 * create, and each update that leaves pending changes, starts an asynchronous refresh whose errors
 * go to alerts. Items are looked up by vid through getDi, which checks the type and existence and,
 * for changes, the prevent-modification flag. Every public method wraps any failure raised inside
 * its try in NasDiscoveryException.
 */
package com.company.product.hypervisors.nas.discovery.facade;

import com.company.product.api.hypervisors.nas.discovery.NasDiscovery;
import com.company.product.api.hypervisors.nas.discovery.NasDiscoveryException;
import com.company.product.api.hypervisors.nas.discovery.dto.CreateNasDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nas.discovery.dto.GetNasDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nas.discovery.dto.NasDiscoveryItemDto;
import com.company.product.api.hypervisors.nas.discovery.dto.UpdateNasDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.NasDiscoveryService;
import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nas.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote facade for NAS file shares (discovery items). Each method wraps its failures in
 * NasDiscoveryException. Adding and editing need the NAS inventory licence property.
 */
@Service
@RemotingApiAction(NasDiscovery.class)
public class NasDiscoveryFacade implements NasDiscovery {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NasDiscoveryService nasDiscoveryService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Lists every item, and is the only method here that the master tenant may call.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public GetNasDiscoveryItemStatesResponseDto getDiscoveryItems() throws NasDiscoveryException {
        try {
            List<NasDiscoveryItemDto> items = new ArrayList<>();
            // Each item is converted by the NAS collector and cast to NasDiscoveryItemDto.
            for (NasDiscoveryItem di : gr.getAll(NasDiscoveryItem.class)) {
                items.add((NasDiscoveryItemDto) getCollector().convertToDIDto(di));
            }
            return new GetNasDiscoveryItemStatesResponseDto().setItems(items);
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public NasDiscoveryItemDto getDiscoveryItem(Long id) throws NasDiscoveryException {
        try {
            // The id is first turned into a NAS_DISCOVERY_ITEM vid. getDi runs without the
            // prevent-modification check, so protected items can still be read.
            return (NasDiscoveryItemDto) getCollector().convertToDIDto(getDi(InventoryTypeService.toVid(NasConstants.TYPE.NAS_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public Long create(CreateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        // Validation runs before the try, so its failures are not wrapped in
        // NasDiscoveryException.
        ValidationUtils.assertNotEmpty(request.getPath(), "common.error.empty.value", "path");
        ValidationUtils.assertNotNull(request.getConnectionType(), "common.error.empty.value", "connectionType");
        ValidationUtils.assertNotNull(request.getTransporterId(), "common.error.empty.value", "transporterId");
        try {
            // Name, credentials and mount options are passed as given, possibly null, and the
            // connection type is converted to NasDiscoveryItem.CONNECTION_TYPE.
            CreateNasDiscoveryItemRequest serviceRequest = new CreateNasDiscoveryItemRequest()
                    .setName(request.getName())
                    .setPath(request.getPath())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions())
                    .setTransporterHost(getTransporter(request.getTransporterId()));
            NasDiscoveryItem di = nasDiscoveryService.create(serviceRequest);
            // Each new item is refreshed once, asynchronously, with its errors sent to alerts.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public void update(UpdateNasDiscoveryItemRequestDto request) throws NasDiscoveryException {
        try {
            // Protected items are rejected here, before any change is made.
            NasDiscoveryItem di = getDi(request.getVid(), true);
            // The placeholder value is replaced by null before it reaches the service request.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }
            // A null transporterId leaves the transporter null in the request instead of failing
            // the lookup.
            UpdateNasDiscoveryItemRequest serviceRequest = (UpdateNasDiscoveryItemRequest) new UpdateNasDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setPath(request.getPath())
                    .setConnectionType(DtoHelperService.convertTo(NasDiscoveryItem.CONNECTION_TYPE.class, request.getConnectionType()))
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions())
                    .setTransporterHost(request.getTransporterId() == null ? null : getTransporter(request.getTransporterId()));
            di = nasDiscoveryService.update(serviceRequest);
            // The change check uses the instance the service returned, and no refresh starts when
            // the update left no pending changes.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NAS, value = true)
    public void rollback(String vid) throws NasDiscoveryException {
        try {
            // Rollback is also refused for protected items.
            nasDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public void refreshAll() throws NasDiscoveryException {
        try {
            // Runs asynchronously and is set to skip items whose lock cannot be taken; unlike the
            // other changing calls, it needs only PERMISSION_VIEW_DI.
            nasDiscoveryService.refreshAll((RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest().setAsync(true).setSkipOnLockFail(true));
        } catch (Throwable t) {
            throw new NasDiscoveryException(t);
        }
    }

    private void refreshAfterChange(NasDiscoveryItem di) throws NasDiscoveryServiceException {
        // Error target ALERT sends failures of this background refresh to alerts rather than back
        // to the caller.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        nasDiscoveryService.refresh(request);
    }

    private TransporterHost getTransporter(Long transporterId) throws NasDiscoveryException {
        // An unknown id fails with the common.no.item message; because callers invoke this inside
        // their try, the exception reaches the client wrapped in another NasDiscoveryException.
        TransporterHost th = gr.get(TransporterHost.class, transporterId);
        if (th == null) {
            throw new NasDiscoveryException(Lang.get("common.no.item"));
        }
        return th;
    }

    private NasDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NasDiscoveryException {
        // Checks run in order: a vid of another type fails first, then a missing item, then, when
        // asked, a protected item.
        if (!InventoryUtils.is(NasConstants.TYPE.NAS_DISCOVERY_ITEM, vid)) {
            throw new NasDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        NasDiscoveryItem di = InventoryUtils.get(gr, vid);
        if (di == null) {
            throw new NasDiscoveryException(Lang.get("common.no.item"));
        }
        if (checkPreventModification && di.getPreventModification()) {
            throw new NasDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    private InventoryCollector getCollector() {
        // The collector is looked up on every call from the integrations registered for
        // InventoryCollector, using the NAS hypervisor type as the key.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.NAS);
    }
}
