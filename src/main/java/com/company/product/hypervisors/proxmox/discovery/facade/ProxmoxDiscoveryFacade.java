/*
 * Exposes Proxmox discovery items over the remoting API for listing, reading, creating, updating
 * and rolling back. Each method wraps any Throwable, checked or not, into
 * ProxmoxDiscoveryException. Reads and modifying calls resolve the stored item through getDi,
 * which checks its type and existence and, for modifying calls, the prevent-modification flag.
 * Create, and update when something changed, then start an asynchronous refresh whose errors are
 * raised as alerts rather than returned.
 */
package com.company.product.hypervisors.proxmox.discovery.facade;

import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscovery;
import com.company.product.api.hypervisors.proxmox.discovery.ProxmoxDiscoveryException;
import com.company.product.api.hypervisors.proxmox.discovery.dto.ProxmoxDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.UpdateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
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
 * Remoting entry point for Proxmox VE discovery items, in the form of the Nutanix one: every failure reaches the caller
 * as ProxmoxDiscoveryException.
 */
@Service
@RemotingApiAction(ProxmoxDiscovery.class)
public class ProxmoxDiscoveryFacade implements ProxmoxDiscovery {

    /**
     * Performs create, update, rollback and refresh of discovery items.
     */
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    /**
     * Loads discovery items by class or by vid.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * Finds the inventory collector that builds item DTOs.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Also open to the master tenant; converts every stored discovery item through the collector,
     * in the order the resolver returns them.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    public List<DiscoveryItemDto> getDiscoveryItems() throws ProxmoxDiscoveryException {
        try {
            List<DiscoveryItemDto> items = new ArrayList<>();
            for (ProxmoxDiscoveryItem item : genericResolver.getAll(ProxmoxDiscoveryItem.class)) {
                items.add(toDto(item));
            }
            return items;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public DiscoveryItemDto getDiscoveryItem(Long id) throws ProxmoxDiscoveryException {
        try {
            // Builds the vid from the Proxmox discovery item type and the id; reading does not
            // check prevent-modification.
            return toDto(getDi(InventoryTypeService.toVid(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public Long create(ProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {
        try {
            // Copies the request fields into a create request; the new item is then refreshed
            // asynchronously and its id is returned.
            ProxmoxDiscoveryItem di = proxmoxDiscoveryService.create(new CreateProxmoxDiscoveryItemRequest().setName(request.getName())
                    .setHost(request.getHost()).setPort(request.getPort()).setUsername(request.getUsername()).setPassword(request.getPassword())
                    .setType(request.getType()).setSshPort(request.getSshPort()));
            refreshAfterChange(di);
            // The id is returned without waiting for the refresh's outcome.
            return di.getId();
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public void update(ProxmoxDiscoveryItemRequestDto request) throws ProxmoxDiscoveryException {
        try {
            ProxmoxDiscoveryItem stored = getDi(request.getVid(), true);
            // read before the update: an item waiting for confirmation is discovered again
            boolean confirmToProceed = Boolean.TRUE.equals(stored.getConfirmToProceed());
            ProxmoxDiscoveryItem di = proxmoxDiscoveryService.update((UpdateProxmoxDiscoveryItemRequest) new UpdateProxmoxDiscoveryItemRequest()
                    .setDiscoveryItem(stored).setConfirmed(request.getConfirmed()).setName(request.getName()).setHost(request.getHost())
                    .setPort(request.getPort()).setSshPort(request.getSshPort()).setUsername(request.getUsername())
                    .setPassword(request.getPassword()));
            // With no changes and no pending confirmation, the item is left as it is and no
            // refresh starts.
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PROXMOX, value = true)
    public void rollback(String vid) throws ProxmoxDiscoveryException {
        try {
            // Before the rollback is handed to the service, the stored item must be a Proxmox
            // discovery item that allows modification.
            proxmoxDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryException(t);
        }
    }

    /*
     * PRIVATE
     */
    private ProxmoxDiscoveryItem getDi(String vid, boolean checkPreventModification) throws ProxmoxDiscoveryException {
        // The type check comes first, so a vid of another type fails with the invalid-type message
        // before any lookup.
        if (!InventoryUtils.is(ProxmoxConstants.TYPE.PROXMOX_DISCOVERY_ITEM, vid)) {
            throw new ProxmoxDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        ProxmoxDiscoveryItem di = InventoryUtils.get(genericResolver, vid);
        // A vid of the right type with no stored item fails here with the no-item message.
        ValidationUtils.assertNotNull(di, "common.no.item");
        // Only the modifying calls pass true, and for them a flagged item rejects the call.
        if (checkPreventModification && di.getPreventModification()) {
            throw new ProxmoxDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    private void refreshAfterChange(ProxmoxDiscoveryItem di) throws Exception {
        // Async, so the caller returns before discovery runs, and failures are raised as alerts on
        // the item instead of reaching the caller.
        proxmoxDiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
    }

    /**
     * Delegates to the collector registered for the Proxmox type, which fills in state, status,
     * lock and alert details.
     */
    private DiscoveryItemDto toDto(ProxmoxDiscoveryItem di) throws Exception {
        // The collector is looked up by hypervisor type, as the Nutanix facade does.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.PROXMOX).convertToDIDto(di);
    }
}
