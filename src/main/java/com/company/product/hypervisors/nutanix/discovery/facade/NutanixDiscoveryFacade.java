/*
 * Exposes Nutanix discovery items and Nutanix transporter management as remoting API methods. Each
 * public method is guarded by a Spring Security permission, and create, update and rollback also
 * require a license flag. Reads turn stored items into DTOs through the Nutanix inventory
 * collector found by the integration locator. Writes resolve the item through getDi, hand a
 * request object to NutanixDiscoveryService, and after create or a changed update queue an
 * asynchronous refresh. Transporter calls run the Nutanix transporter operation first and then
 * start transporter discovery, and every public method rethrows any Throwable wrapped in
 * NutanixDiscoveryException.
 */
package com.company.product.hypervisors.nutanix.discovery.facade;

import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.hypervisors.nutanix.transporter.operations.ManageNutanixTransporterOperation;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.api.hypervisors.nutanix.discovery.NutanixDiscovery;
import com.company.product.api.hypervisors.nutanix.discovery.NutanixDiscoveryException;
import com.company.product.api.hypervisors.nutanix.discovery.dto.CreateNutanixDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.GetNutanixDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.NutanixDiscoveryItemDto;
import com.company.product.api.hypervisors.nutanix.discovery.dto.UpdateNutanixDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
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

@Service
@RemotingApiAction(NutanixDiscovery.class)
public class NutanixDiscoveryFacade implements NutanixDiscovery {

    /**
     * Does the create, update, rollback and refresh work; this facade only builds the request
     * objects passed to it.
     */
    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;

    /**
     * Used here only to record that an item was viewed.
     */
    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Loads discovery items and virtual machines by class, and is passed to InventoryUtils to
     * resolve an item from its vid.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * Does the Nutanix-specific deploy, add and update of transporters; deploy and add return a
     * result carrying the TransporterHost that transporterService then discovers.
     */
    @Autowired
    private ManageNutanixTransporterOperation manageNutanixTransporterOperation;

    @Autowired
    private TransporterService transporterService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_NUTANIX_DI")
    public GetNutanixDiscoveryItemStatesResponseDto getDiscoveryItems() throws NutanixDiscoveryException {
        try {
            // This list is used only to set the capacity of dtoList; the DTOs themselves are built
            // while iterateAll walks the items.
            List<NutanixDiscoveryItem> items = genericResolver.getAll(NutanixDiscoveryItem.class);
            List<NutanixDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            genericResolver.iterateAll(NutanixDiscoveryItem.class, item -> {
                try {
                    dtoList.add((NutanixDiscoveryItemDto) getNutanixInvetoryCollector().convertToDIDto(item));
                } catch (Exception e) {
                    // The callback cannot throw the converter's checked exceptions, so they are
                    // wrapped in RuntimeException here and wrapped again as
                    // NutanixDiscoveryException by the outer catch.
                    throw new RuntimeException(e);
                }
            });
            return new GetNutanixDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_NUTANIX_DI")
    public NutanixDiscoveryItemDto getDiscoveryItem(Long id) throws NutanixDiscoveryException {
        try {
            // Passing false lets items marked preventModification still be read.
            NutanixDiscoveryItem di = getDi(id, false);
            return (NutanixDiscoveryItemDto) getNutanixInvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_NUTANIX_DI")
    public void updateLastViewed(Long id) throws NutanixDiscoveryException {
        try {
            nutanixDiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NUTANIX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NUTANIX, value = true)
    public Long create(CreateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException {
        try {
            // Copies the five connection fields from the DTO one to one; none of them is checked
            // in this method.
            CreateNutanixDiscoveryItemRequest serviceRequest = new CreateNutanixDiscoveryItemRequest()
                    .setName(request.getName()).setHost(request.getHost()).setUsername(request.getUsername())
                    .setPassword(request.getPassword()).setPort(request.getPort());

            NutanixDiscoveryItem di = nutanixDiscoveryService.create(serviceRequest);
            // The id is returned only after the refresh has been queued, so a failure in
            // refreshAfterChange reaches the caller as an exception even though the item was
            // already created.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NUTANIX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NUTANIX, value = true)
    public void update(UpdateNutanixDiscoveryItemRequestDto request) throws NutanixDiscoveryException {
        try {
            // Passing true rejects items marked preventModification before any field is changed.
            NutanixDiscoveryItem di = getDi(request.getVid(), true);

            // The placeholder password is turned into null, so it is not passed on to the service
            // as a password.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }
            // The cast restores the concrete request type that the chained setters lose.
            UpdateNutanixDiscoveryItemRequest serviceRequest = (UpdateNutanixDiscoveryItemRequest) new UpdateNutanixDiscoveryItemRequest()
                    .setDiscoveryItem(di).setConfirmed(request.getConfirmed()).setName(request.getName())
                    .setHost(request.getHost()).setUsername(request.getUsername()).setPassword(request.getPassword())
                    .setPort(request.getPort());

            di = nutanixDiscoveryService.update(serviceRequest);

            // A save that reports no changes skips the refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                // update after save
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_NUTANIX_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_NUTANIX, value = true)
    public void rollback(String vid) throws NutanixDiscoveryException {
        try {
            // Uses the String overload directly because the caller already passes a vid; true
            // blocks rollback of items marked preventModification.
            NutanixDiscoveryItem di = getDi(vid, true);
            nutanixDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_NUTANIX_DI")
    public void refreshAll() throws NutanixDiscoveryException {
        try {
            // Built with both setAsync(true) and setSkipOnLockFail(true); unlike the create and
            // update refresh path, this method needs only the view permission.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true).setSkipOnLockFail(true);
            nutanixDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    /*
     * PRIVATE
     */
    private NutanixDiscoveryItem getDi(Long id, boolean checkPreventModification) throws NutanixDiscoveryException {
        // Turns the numeric id into a vid of the discovery item type, so both overloads go through
        // the same type, existence and preventModification checks.
        String vid = InventoryTypeService.toVid(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, id);
        return getDi(vid, checkPreventModification);
    }

    private NutanixDiscoveryItem getDi(String vid, boolean checkPreventModification) throws NutanixDiscoveryException {
        try {
            // Rejects a vid of any other inventory type before the lookup, so an item of another
            // type is never cast to NutanixDiscoveryItem.
            if (!InventoryUtils.is(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, vid)) {
                throw new NutanixDiscoveryException(Lang.get("common.error.invalid.type"));
            }
            NutanixDiscoveryItem di = (NutanixDiscoveryItem) InventoryUtils.get(genericResolver, vid);
            // A vid of the right type with no stored item fails here with the common.no.item
            // message key.
            ValidationUtils.assertNotNull(di, "common.no.item");

            if (checkPreventModification && di.getPreventModification()) {
                throw new NutanixDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            // This also wraps the NutanixDiscoveryException thrown above, so callers get the
            // invalid-type or prevent-modification message as the cause of a new exception.
            throw new NutanixDiscoveryException(e);
        }
    }

    private void refreshAfterChange(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        // Queues an asynchronous refresh of a single item with ALERT as the preferred error
        // target; create and changed updates call it after saving.
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                .setDiscoveryItem(di).setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        nutanixDiscoveryService.refresh(request);
    }

    private InventoryCollector getNutanixInvetoryCollector() {
        // Picks the collector registered for the NUTANIX hypervisor type from all
        // InventoryCollector integrations; both read methods convert items through it.
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.NUTANIX);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long deployTransporter(DeployNutanixTransporterRequest request) throws NutanixDiscoveryException {
        try {
            // The deployed TransporterHost is then discovered asynchronously, so the returned id
            // can refer to a host whose discovery is still running.
            TransporterHost th = manageNutanixTransporterOperation.deploy(request).getTransporterHost();
            // its discovery deploys it
            transporterService.discover((DiscoverTransporterRequest) new DiscoverTransporterRequest().setTransporterHost(th).setAsync(true));
            return th.getId();
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long addTransporter(AddNutanixTransporterRequest request) throws NutanixDiscoveryException {
        try {
            // Checks the transporter on the VM's primary IP address with the pre-shared key before
            // anything is added, so a failing check throws before add runs.
            transporterService.assertTransporterOnHost(genericResolver.get(VirtualMachine.class, request.getVmId()).getPrimaryIpAddress(),
                    request.getPreSharedKey());
            TransporterHost th = manageNutanixTransporterOperation.add(request).getTransporterHost();
            // The same pre-shared key is passed on to discovery of the newly added host.
            transporterService.discoverAdded(th, request.getPreSharedKey());
            return th.getId();
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void updateTransporter(UpdateNutanixTransporterRequest request) throws NutanixDiscoveryException {
        try {
            // Delegates directly; unlike deploy and add, no transporter discovery follows an
            // update.
            manageNutanixTransporterOperation.update(request);
        } catch (Throwable t) {
            throw new NutanixDiscoveryException(t);
        }
    }
}
