/*
 * Exposes Cloud Director discovery items over the remoting API, with the permission and licence
 * checks that each method's annotations declare. Reads turn stored items into DTOs through the
 * inventory collector registered for the VCLOUD hypervisor type. Create, update and rollback go
 * through VcloudDiscoveryService. Create and relevant updates then start an asynchronous refresh
 * whose errors are raised as alerts. A vid is turned into a stored item by getDi, which checks the
 * type, existence and, for changes, the prevent-modification flag.
 */
package com.company.product.hypervisors.vcloud.discovery.facade;

import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscovery;
import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscoveryException;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VcloudDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.VcloudDiscoveryService;
import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.GetVirtualCentersResponse;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point for Cloud Director discovery items, in the form of the Nutanix one: every failure reaches the caller
 * as VcloudDiscoveryException.
 */
@Service
@RemotingApiAction(VcloudDiscovery.class)
public class VcloudDiscoveryFacade implements VcloudDiscovery {

    @Autowired
    private VcloudDiscoveryService vcloudDiscoveryService;

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public List<DiscoveryItemDto> getDiscoveryItems() throws VcloudDiscoveryException {
        // Converts every stored item with a fresh collector lookup per item. A failure on any one
        // item aborts the whole list.
        try {
            List<DiscoveryItemDto> items = new ArrayList<>();
            for (VcloudDiscoveryItem item : genericResolver.getAll(VcloudDiscoveryItem.class)) {
                items.add(toDto(item));
            }
            return items;
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public DiscoveryItemDto getDiscoveryItem(Long id) throws VcloudDiscoveryException {
        try {
            // The vid is built from the id with the discovery-item type, so getDi's type check
            // passes. Being a read, it skips the prevent-modification check.
            return toDto(getDi(InventoryTypeService.toVid(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public Long create(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException {
        try {
            // The item is stored first and only then refreshed. Because the refresh is
            // asynchronous, the id returns before discovery finishes.
            VcloudDiscoveryItem di = vcloudDiscoveryService.create(new CreateVcloudDiscoveryItemRequest().setName(request.getName())
                    .setHost(request.getHost()).setPort(request.getPort()).setUsername(request.getUsername()).setPassword(request.getPassword()));
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public void update(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException {
        try {
            // Passing true rejects items marked to prevent modification before any change is
            // attempted.
            VcloudDiscoveryItem stored = getDi(request.getVid(), true);
            // read before the update: an item waiting for confirmation is discovered again
            boolean confirmToProceed = Boolean.TRUE.equals(stored.getConfirmToProceed());
            VcloudDiscoveryItem di = vcloudDiscoveryService.update(new UpdateVcloudDiscoveryItemRequest()
                    .setDiscoveryItem(stored).setName(request.getName()).setHost(request.getHost())
                    .setPort(request.getPort()).setUsername(request.getUsername()).setPassword(request.getPassword())
                    .setConfirmed(request.getConfirmed()).setVirtualCenters(request.getVirtualCenters()));
            // The refresh runs when the service reports changes, the item was awaiting
            // confirmation, or a vCenter list was sent. For example, a request with no stored
            // change, no pending confirmation and a null vCenter list skips the refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed || request.getVirtualCenters() != null) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VCLOUD, value = true)
    public void rollback(String vid) throws VcloudDiscoveryException {
        try {
            // Rollback also goes through the prevent-modification check.
            vcloudDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    public GetVirtualCentersResponse getVirtualCenters(VcloudDiscoveryItemRequestDto request) throws VcloudDiscoveryException {
        try {
            // Without a vid, the credentials alone are passed and the item argument is null. With
            // a vid, the stored item is loaded without the modification check, since nothing is
            // changed here.
            return vcloudDiscoveryService.getVirtualCenters(new GetVirtualCentersRequest().setHost(request.getHost()).setPort(request.getPort())
                    .setUsername(request.getUsername()).setPassword(request.getPassword()), request.getVid() == null ? null : getDi(request.getVid(), false));
        } catch (Throwable t) {
            throw new VcloudDiscoveryException(t);
        }
    }

    /*
     * PRIVATE
     */
    private VcloudDiscoveryItem getDi(String vid, boolean checkPreventModification) throws VcloudDiscoveryException {
        // The type is checked before the lookup, so a vid of another inventory type gets the
        // invalid-type message instead of a not-found error.
        if (!InventoryUtils.is(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM, vid)) {
            throw new VcloudDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        VcloudDiscoveryItem di = InventoryUtils.get(genericResolver, vid);
        // A vid of the right type that names no stored item fails here with the no-item message.
        ValidationUtils.assertNotNull(di, "common.no.item");
        if (checkPreventModification && di.getPreventModification()) {
            throw new VcloudDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    private void refreshAfterChange(VcloudDiscoveryItem di) throws Exception {
        // The last chained setter returns a wider request type, hence the cast. The alert target
        // means refresh errors are raised as alerts, since the caller does not wait for them.
        vcloudDiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
    }

    /**
     * Finds the collector registered for the VCLOUD type and lets it build the DTO. A missing
     * registration fails on the null lookup result and is wrapped by the caller.
     */
    private DiscoveryItemDto toDto(VcloudDiscoveryItem di) throws Exception {
        // The collector is looked up by hypervisor type, as the Nutanix facade does.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.VCLOUD).convertToDIDto(di);
    }
}
