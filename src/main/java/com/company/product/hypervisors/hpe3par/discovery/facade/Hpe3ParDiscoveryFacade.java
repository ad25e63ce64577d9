/*
 * Serves remote callers listing, reading, creating, updating and rolling back storage-array
 * discovery items, loading items through the generic resolver and handing changes to the discovery
 * service. Every public method catches any Throwable and rethrows it as Hpe3ParDiscoveryException,
 * including one already thrown by getDi, which is then wrapped again. Reads resolve items without
 * the prevent-modification check. Update and rollback apply that check first. Create always queues
 * a refresh of the new item, while update queues one only when the item reports pending changes.
 */
package com.company.product.hypervisors.hpe3par.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hpe3par.discovery.Hpe3ParDiscovery;
import com.company.product.api.hypervisors.hpe3par.discovery.Hpe3ParDiscoveryException;
import com.company.product.api.hypervisors.hpe3par.discovery.dto.Hpe3ParDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.Hpe3ParDiscoveryService;
import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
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
 * Remoting entry point for HPE 3PAR discovery items, in the form of the Nutanix one: every failure reaches the caller
 * as Hpe3ParDiscoveryException.
 */
@Service
@RemotingApiAction(Hpe3ParDiscovery.class)
public class Hpe3ParDiscoveryFacade implements Hpe3ParDiscovery {

    /**
     * Performs the create, update, rollback and refresh work on the items this facade resolves.
     */
    @Autowired
    private Hpe3ParDiscoveryService hpe3ParDiscoveryService;

    /**
     * Used both to iterate every stored item and, through InventoryUtils, to load one item by vid.
     */
    @Autowired
    private GenericResolver genericResolver;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public List<DiscoveryItemDto> getDiscoveryItems() throws Hpe3ParDiscoveryException {
        try {
            // The callback appends one converted DTO per stored item, so the list follows the
            // resolver's iteration order and is empty when no item exists.
            List<DiscoveryItemDto> items = new ArrayList<>();
            genericResolver.iterateAll(Hpe3ParDiscoveryItem.class, item -> items.add(toDto(item)));
            return items;
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public DiscoveryItemDto getDiscoveryItem(Long id) throws Hpe3ParDiscoveryException {
        try {
            // Building the vid from the discovery-item type means getDi's type check always passes
            // for any id. Passing false lets items marked prevent-modification still be read.
            return toDto(getDi(InventoryTypeService.toVid(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
    public Long create(Hpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
        try {
            // fill copies the DTO fields into a fresh create request. The id is read from the item
            // the service returns, after its refresh has been queued.
            Hpe3ParDiscoveryItem di = hpe3ParDiscoveryService.create(fill(new CreateHpe3ParDiscoveryItemRequest(), request));
            // The refresh is requested as asynchronous with errors directed to alerts, so create
            // does not wait for the array to be contacted.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
    public void update(Hpe3ParDiscoveryItemRequestDto request) throws Hpe3ParDiscoveryException {
        try {
            Hpe3ParDiscoveryItem di = hpe3ParDiscoveryService.update(
                    fill(new UpdateHpe3ParDiscoveryItemRequest().setDiscoveryItem(getDi(request.getVid(), true)), request));
            // Skips the refresh when the update left nothing changed, for example when the same
            // values were submitted again.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE3PAR, value = true)
    public void rollback(String vid) throws Hpe3ParDiscoveryException {
        try {
            // A locked or missing item stops the rollback before the service is called.
            hpe3ParDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryException(t);
        }
    }

    /*
     * PRIVATE
     */
    private static <R extends CreateHpe3ParDiscoveryItemRequest> R fill(R serviceRequest, Hpe3ParDiscoveryItemRequestDto request) {
        // Copies the same six fields for create and update. Returning the argument lets the filled
        // request go straight into the service call.
        serviceRequest.setName(request.getName()).setHost(request.getHost()).setPort(request.getPort()).setUsername(request.getUsername())
                .setPassword(request.getPassword()).setDeviceType(request.getDeviceType());
        return serviceRequest;
    }

    /**
     * Checks run in order: the vid must be of the discovery-item type, the item must exist, and
     * when asked the item must not be locked. A vid of another type is therefore rejected before
     * anything is loaded.
     */
    private Hpe3ParDiscoveryItem getDi(String vid, boolean checkPreventModification) throws Hpe3ParDiscoveryException {
        if (!InventoryUtils.is(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, vid)) {
            throw new Hpe3ParDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        Hpe3ParDiscoveryItem di = InventoryUtils.get(genericResolver, vid);
        ValidationUtils.assertNotNull(di, "common.no.item");
        if (checkPreventModification && di.getPreventModification()) {
            throw new Hpe3ParDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    private void refreshAfterChange(Hpe3ParDiscoveryItem di) throws Exception {
        // The cast restores the concrete request type after the chained setters. The item is
        // handed over as the service returned it.
        hpe3ParDiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
    }

    private static DiscoveryItemDto toDto(Hpe3ParDiscoveryItem di) {
        // The item's own vid fills both the vid and the target vid. State, status and change
        // status are converted from the model enums to their API counterparts.
        return new DiscoveryItemDto().setVid(InventoryTypeService.toVid(di)).setName(di.getName()).setTargetVid(InventoryTypeService.toVid(di))
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, di.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, di.getStateInfo().getChangeStatus()))
                .setPreventModification(di.getPreventModification()).setProgress(di.getStateInfo().getProgress());
    }
}
