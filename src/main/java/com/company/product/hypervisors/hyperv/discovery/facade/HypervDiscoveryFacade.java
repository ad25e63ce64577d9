/*
 * Exposes Hyper-V discovery items through a remoting API. Read calls turn stored
 * HypervDiscoveryItem entities into DTOs using the Hyper-V InventoryCollector, and write calls
 * copy request DTO fields into service requests for HypervDiscoveryService. Items are located by
 * vid, with numeric ids first converted to a vid, and write paths reject items flagged
 * preventModification. A refresh is queued asynchronously, with errors reported as alerts, after a
 * create and after an update that changed something or was awaiting confirmation. Public methods
 * wrap their failures in HypervDiscoveryException.
 */
package com.company.product.hypervisors.hyperv.discovery.facade;

import com.company.product.api.hypervisors.hyperv.discovery.HypervDiscovery;
import com.company.product.api.hypervisors.hyperv.discovery.HypervDiscoveryException;
import com.company.product.api.hypervisors.hyperv.discovery.dto.CreateHypervDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.GetHypervDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.UpdateHypervDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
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

@Service
@RemotingApiAction(HypervDiscovery.class)
public class HypervDiscoveryFacade implements HypervDiscovery {
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    private HypervDiscoveryItemService hypervDiscoveryItemService;

    /**
     * Generic entity access, used to list and iterate all discovery items and to load one by vid
     * through InventoryUtils.get.
     */
    @Autowired
    private GenericResolver gr;


    @Autowired
    private IntegrationLocatorService integrationLocatorService;


    /**
     * Requires the view permission. Every remoting method in this class allows the master tenant.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_HYPERV_DI")
    @Override
    public GetHypervDiscoveryItemStatesResponseDto getDiscoveryItems() throws HypervDiscoveryException {
        try {
            // This list is only used to size dtoList; the conversion walks the items again through
            // iterateAll.
            List<HypervDiscoveryItem> items = gr.getAll(HypervDiscoveryItem.class);
            List<HypervDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            gr.iterateAll(HypervDiscoveryItem.class, item -> {
                try {
                    dtoList.add(getHypervInvetoryCollector().convertToDIDto(item));
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so conversion failures are
                    // wrapped here and then wrapped again by the outer catch.
                    throw new RuntimeException(e);
                }
            });

            return new GetHypervDiscoveryItemStatesResponseDto().setItems(dtoList);

        } catch (Throwable t) {
            throw new HypervDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_HYPERV_DI")
    @Override
    public HypervDiscoveryItemDto getDiscoveryItem(final Long id) throws HypervDiscoveryException {
        try {
           // Passing false lets reads succeed for items marked preventModification.
           HypervDiscoveryItem diDto = getDi(id, false);
            return getHypervInvetoryCollector().convertToDIDto(diDto);
        } catch (Throwable t) {
            throw new HypervDiscoveryException(t);
        }
    }

    /**
     * Unlike the other public methods, this one catches Exception rather than Throwable, so Errors
     * pass through unwrapped.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_HYPERV_DI")
    @Override
    public void updateLastViewed(final Long id) throws HypervDiscoveryException {
        try {
            hypervDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new HypervDiscoveryException(e);
        }
    }

    /**
     * Needs the manage permission and the Hyper-V create licence property. Copies the DTO fields
     * into a service request, converting the API type to HypervDiscoveryItem.TYPE, then creates
     * the item, queues its refresh and returns the new entity's id.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_HYPERV_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)
    @Override
    public Long create(final CreateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException {
        try {
            CreateHypervDiscoveryItemRequest serviceRequest = new CreateHypervDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(HypervDiscoveryItem.TYPE.class, request.getType()))
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
                    .setProxyTransporterVid(request.getProxyTransporterVid());

            HypervDiscoveryItem di = hypervDiscoveryService.create(serviceRequest);
            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new HypervDiscoveryException(t);
        }
    }

    /**
     * Loads the item by vid with the preventModification check, so a locked item fails before
     * anything is changed.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_HYPERV_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)

    @Override
    public void update(final UpdateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException {
        try {
            HypervDiscoveryItem di = getDi(request.getVid(), true);
            // Read before the service update, so the pre-update confirmation flag still decides
            // whether a refresh is queued afterwards.
            boolean confirmToProceed = di.getConfirmToProceed();

            // The literal placeholder is turned into null before the request is built, so that
            // text is never passed on as a password.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }

            // The two capability flags are written onto the loaded entity directly rather than
            // carried by the service request.
            di.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            di.setAllowVmwarevsphereCapability(request.getAllowVmwarevSphereCapability());

            // Field values come from the DTO unchanged; the type is left out here and only set
            // below.
            UpdateHypervDiscoveryItemRequest serviceRequest = (UpdateHypervDiscoveryItemRequest) new UpdateHypervDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setConfirmed(request.getConfirmed())
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setPort(request.getPort())
                    .setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
                    .setProxyTransporterVid(request.getProxyTransporterVid());

            // The type is only taken from the request while the item's creation is still pending;
            // otherwise the request carries no type.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                serviceRequest.setType(DtoHelperService.convertTo(HypervDiscoveryItem.TYPE.class, request.getType()));
            }

            di = hypervDiscoveryService.update(serviceRequest);

            // Checks the entity returned by the service, so its change status reflects this
            // update.
            if (di.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(di);
            }

        } catch (Throwable t) {
            throw new HypervDiscoveryException(t);
        }
    }

    /**
     * Passes the item to the service's rollback after the preventModification check. This method
     * takes a vid string directly rather than a numeric id.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_HYPERV_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HYPER_V, value = true)

    @Override
    public void rollback(final String vid) throws HypervDiscoveryException {
        try{
            HypervDiscoveryItem di = getDi(vid, true);
            hypervDiscoveryService.rollback(di);
        } catch (Throwable t){
            throw new HypervDiscoveryException(t);
        }
    }

    /**
     * Converts the numeric id into a Hyper-V discovery item vid and defers to the string overload.
     */
    private HypervDiscoveryItem getDi(final Long id, final
    boolean checkPreventModification) throws HypervDiscoveryException {
        return getDi(InventoryTypeService.toVid(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private HypervDiscoveryItem getDi(final String vid, final
    boolean checkPreventModification) throws HypervDiscoveryException {
        try {
            // A vid of another inventory type is rejected before any lookup.
            if (!InventoryUtils.is(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, vid)) {
                throw new HypervDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            HypervDiscoveryItem di = InventoryUtils.get(gr, vid);
            // A vid with no stored item fails here with the common.no.item key.
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification) {
                if (di.getPreventModification()) {
                    throw new HypervDiscoveryException(Lang.get("common.prevent.modification"));
                }
            }

            return di;
        } catch(Exception e){
            throw new HypervDiscoveryException(e);
        }
    }

    /**
     * Queues the refresh with setAsync(true), so create and update return without waiting for it,
     * and sets ALERT as the preferred target for its errors.
     */
    private void refreshAfterChange(final HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        hypervDiscoveryService.refresh(request);
    }

    /**
     * Looked up from IntegrationLocatorService on each call, keyed by the Hyper-V hypervisor type;
     * getDiscoveryItems calls it once per item.
     */
    private InventoryCollector getHypervInvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class)
                .get(CommonConstants.HvType.HYPERV);

    }

}
