/*
 * Exposes listing, reading, creating, editing and rolling back NetApp discovery items over
 * remoting. Access is guarded by view or manage permissions and, for changes, by the NetApp
 * licence property. Items are addressed by vid: getDi checks the vid type, loads the item by the
 * id part and, for changes, refuses protected items. A create, and an update that leaves changes
 * pending, start an asynchronous refresh whose failures go to alerts, so the call returns once the
 * item is saved.
 */
package com.company.product.hypervisors.netapp.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.netapp.discovery.NetAppDiscovery;
import com.company.product.api.hypervisors.netapp.discovery.NetAppDiscoveryException;
import com.company.product.api.hypervisors.netapp.discovery.dto.NetAppDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.NetAppDiscoveryService;
import com.company.product.hypervisors.netapp.discovery.core.call.CreateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.call.UpdateNetAppDiscoveryItemRequest;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point for NetApp discovery items, in the form of the Nutanix one: every failure reaches the caller
 * as NetAppDiscoveryException.
 */
@Service
@RemotingApiAction(NetAppDiscovery.class)
public class NetAppDiscoveryFacade implements NetAppDiscovery {

    @Autowired
    private NetAppDiscoveryService netAppDiscoveryService;

    /**
     * Used directly for listing and lookups by id; changes go through the service.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * The only method here open to the master tenant; it builds a DTO for each stored item during
     * the iteration.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public List<DiscoveryItemDto> getDiscoveryItems() throws NetAppDiscoveryException {
        try {
            List<DiscoveryItemDto> items = new ArrayList<>();
            genericResolver.iterateAll(NetAppDiscoveryItem.class, item -> items.add(toDto(item)));
            return items;
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public DiscoveryItemDto getDiscoveryItem(Long id) throws NetAppDiscoveryException {
        try {
            // Reading passes false for the protection check, so protected items can still be
            // viewed.
            return toDto(getDi(InventoryTypeService.toVid(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    public Long create(NetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException {
        try {
            // The refresh starts only after create returns the saved item, and the returned id
            // comes from that item.
            NetAppDiscoveryItem di = netAppDiscoveryService.create(fill(new CreateNetAppDiscoveryItemRequest(), request));
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    public void update(NetAppDiscoveryItemRequestDto request) throws NetAppDiscoveryException {
        try {
            NetAppDiscoveryItem di = netAppDiscoveryService.update(
                    fill(new UpdateNetAppDiscoveryItemRequest().setDiscoveryItem(getDi(request.getVid(), true)), request));
            // A refresh starts only when the change status still reports changes after the update,
            // for example CHANGE_PENDING from a critical edit.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NETAPP, value = true)
    public void rollback(String vid) throws NetAppDiscoveryException {
        try {
            // Protected items cannot be rolled back either, and no refresh follows a rollback.
            netAppDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new NetAppDiscoveryException(t);
        }
    }

    /*
     * PRIVATE
     */
    private static <R extends CreateNetAppDiscoveryItemRequest> R fill(R serviceRequest, NetAppDiscoveryItemRequestDto request) {
        // Copies every DTO field as is, nulls and empty strings included, and update then skips
        // the empty ones. The type parameter lets this one method fill both create and update
        // requests and return the concrete type.
        serviceRequest.setName(request.getName()).setHost(request.getHost()).setPort(request.getPort()).setUsername(request.getUsername())
                .setPassword(request.getPassword()).setProtocolType(request.getProtocolType());
        return serviceRequest;
    }

    private NetAppDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NetAppDiscoveryException {
        // A vid of another inventory type is rejected before any lookup.
        if (!InventoryUtils.is(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM, vid)) {
            throw new NetAppDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        // By its id: no inventory type provider registers the NetApp item's class (InventoryUtils.get, toVid(item)).
        NetAppDiscoveryItem di = genericResolver.get(NetAppDiscoveryItem.class, InventoryTypeService.fromVid(vid).getTwo());
        // An unknown id fails here instead of passing on a null item.
        ValidationUtils.assertNotNull(di, "common.no.item");
        // Reads pass false and changes pass true, so only changes are refused for items that
        // prevent modification.
        if (checkPreventModification && di.getPreventModification()) {
            throw new NetAppDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    private void refreshAfterChange(NetAppDiscoveryItem di) throws Exception {
        // The cast is needed because the inherited setters return a base request type. The refresh
        // runs asynchronously with alerts as its error target, so its failures are reported as
        // alerts rather than thrown to the remoting caller.
        netAppDiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
    }

    private static DiscoveryItemDto toDto(NetAppDiscoveryItem di) {
        // The same vid serves as the item's vid and as its target vid; state, status and change
        // status are converted to the API enums by DtoHelperService.
        String vid = InventoryTypeService.toVid(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM, di.getId());
        return new DiscoveryItemDto().setVid(vid).setName(di.getName()).setTargetVid(vid)
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification()).setProgress(di.getStateInfo().getProgress());
    }
}
