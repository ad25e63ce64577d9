/*
 * Serves discovery items over the remote API: listing, reading, marking as viewed, creating,
 * updating and rolling back. Reads run inside resolver read callbacks and turn entities into DTOs
 * through toDto. Writes run inside resolver write callbacks or go to the discovery service. Both
 * getDi overloads find an item by numeric id or vid, check its type and existence, and can reject
 * items marked prevent-modification. Create, and update when something changed or confirmation was
 * pending, then call refreshAfterChange to start an asynchronous rediscovery.
 */
package com.company.product.hypervisors.vmware.discovery.facade;

import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS;
import com.company.product.api.constants.ApiConstants.DISCOVERY_ITEM_STATUS;
import com.company.product.api.constants.ApiConstants.STATE;
import com.company.product.api.hypervisors.vmware.discovery.VmwareDiscovery;
import com.company.product.api.hypervisors.vmware.discovery.VmwareDiscoveryException;
import com.company.product.api.hypervisors.vmware.discovery.dto.CreateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.GetVmwareDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.UpdateVmwareDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.vmware.discovery.dto.VmwareDiscoveryItemDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remote API for vCenter/ESXi discovery items. Every public method wraps any Throwable in
 * VmwareDiscoveryException, so callers see only that type. VMware items use the generic
 * discovery item permissions.
 */
@Service
@RemotingApiAction(VmwareDiscovery.class)
public class VmwareDiscoveryFacade implements VmwareDiscovery {

    /**
     * When an update request carries exactly this value as its password, the service request gets
     * null in its place instead of this text.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private GenericResolver gr;

    /**
     * Used only to fill the locked flag of each DTO at the moment it is built.
     */
    @Autowired
    private LockService lockService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Override
    public GetVmwareDiscoveryItemStatesResponseDto getDiscoveryItems() throws VmwareDiscoveryException {
        try {
            // The list is created outside the read callback and filled inside it, because a lambda
            // may change a captured object but cannot reassign a local variable.
            List<VmwareDiscoveryItemDto> items = new ArrayList<>();
            gr.read(() -> {
                for (VmwareDiscoveryItem di : gr.getAll(VmwareDiscoveryItem.class)) {
                    items.add(toDto(di));
                }
            });
            return new GetVmwareDiscoveryItemStatesResponseDto().setItems(items);
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Override
    public VmwareDiscoveryItemDto getDiscoveryItem(final Long id) throws VmwareDiscoveryException {
        try {
            // The one-element array carries the DTO out of the read callback, since the lambda
            // cannot assign a local variable directly.
            VmwareDiscoveryItemDto[] result = new VmwareDiscoveryItemDto[1];
            // Passes false, so items marked prevent-modification can still be viewed.
            gr.read(() -> result[0] = toDto(getDi(id, false)));
            return result[0];
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Override
    public void updateLastViewed(final Long id) throws VmwareDiscoveryException {
        try {
            // Loading, stamping and saving happen in one write callback, so the viewed time is
            // stored against the item just loaded. As with reads, no prevent-modification check is
            // made.
            gr.write(() -> {
                VmwareDiscoveryItem di = getDi(id, false);
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            });
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    /**
     * The new item is refreshed asynchronously right after creation, so the id is returned before
     * discovery finishes.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    @Override
    public Long create(final CreateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException {
        try {
            CreateVmwareDiscoveryItemRequest serviceRequest = new CreateVmwareDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(VmwareDiscoveryItem.TYPE.class, request.getType()))
                    .setHost(request.getHost())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setProxyTransporterVid(request.getProxyTransporterVid());
            // A null port is not copied, so the service request keeps whatever port it was built
            // with.
            if (request.getPort() != null) {
                serviceRequest.setPort(request.getPort());
            }
            VmwareDiscoveryItem di = vmwareDiscoveryService.create(serviceRequest);
            // If starting the refresh throws, the caller gets an exception even though the service
            // has already created the item.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    @Override
    public void update(final UpdateVmwareDiscoveryItemRequestDto request) throws VmwareDiscoveryException {
        try {
            // Passes true, so an item marked prevent-modification is rejected before any
            // confirmation write or service update.
            VmwareDiscoveryItem di = getDi(request.getVid(), true);
            // read before the update: an item waiting for confirmation is discovered again
            boolean confirmToProceed = Boolean.TRUE.equals(di.getConfirmToProceed());
            // The confirmation is saved in its own write before the service update. The item was
            // loaded outside this callback, so it is reattached first. Example: confirmed=true
            // sets confirmed and clears confirmToProceed, while confirmed=false only sets
            // confirmed and leaves confirmToProceed as it was.
            if (request.getConfirmed() != null) {
                final Boolean confirmed = request.getConfirmed();
                gr.write(() -> {
                    VmwareDiscoveryItem local = gr.reattach(di);
                    local.setConfirmed(confirmed);
                    if (Boolean.TRUE.equals(confirmed)) {
                        local.setConfirmToProceed(false);
                    }
                    gr.save(local);
                });
            }
            // Any other value, null included, is passed through unchanged.
            String password = FAKE_PASSWORD.equals(request.getPassword()) ? null : request.getPassword();
            // Unlike create, the port is passed even when null. The service gets the instance
            // loaded before the confirmation write, not the reattached copy.
            UpdateVmwareDiscoveryItemRequest serviceRequest = new UpdateVmwareDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setUsername(request.getUsername())
                    .setPassword(password)
                    .setProxyTransporterVid(request.getProxyTransporterVid());
            VmwareDiscoveryItem updated = vmwareDiscoveryService.update(serviceRequest);
            // Example: an item had confirmToProceed true and the request changes no field.
            // hasChanges() is false, but the flag read earlier still triggers a refresh. An
            // unchanged item that was not waiting for confirmation is not refreshed.
            if (updated.getStateInfo().getChangeStatus().hasChanges() || confirmToProceed) {
                refreshAfterChange(updated);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_VMWARE, value = true)
    @Override
    public void rollback(final String vid) throws VmwareDiscoveryException {
        try {
            // Goes through the vid overload with the modification check, so a wrong type, a
            // missing item or a prevent-modification item fails before the service is called.
            vmwareDiscoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new VmwareDiscoveryException(t);
        }
    }

    private VmwareDiscoveryItem getDi(final Long id, final boolean checkPreventModification) throws VmwareDiscoveryException {
        // The id is first turned into a vid of the VMware discovery item type, so both overloads
        // apply the same checks.
        return getDi(InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private VmwareDiscoveryItem getDi(final String vid, final boolean checkPreventModification) throws VmwareDiscoveryException {
        // The type is checked before loading, so a vid of another inventory type fails with the
        // invalid-type message instead of resolving some other object.
        if (!InventoryUtils.is(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, vid)) {
            throw new VmwareDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        VmwareDiscoveryItem di = InventoryUtils.get(gr, vid);
        // A vid of the right type with no stored item fails here with the no-item message key.
        ValidationUtils.assertNotNull(di, "common.no.item");
        if (checkPreventModification && di.getPreventModification()) {
            throw new VmwareDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }

    /**
     * The refresh runs asynchronously and reports errors as alerts.
     */
    private void refreshAfterChange(final VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
        // setAfterChange(true) marks the refresh as following an edit. Async mode with the alert
        // error target lets create and update return without waiting for discovery.
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest(di).setAfterChange(true);
        request.setAsync(true);
        request.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        vmwareDiscoveryService.refresh(request);
    }

    /**
     * Called inside a resolver read.
     */
    private VmwareDiscoveryItemDto toDto(final VmwareDiscoveryItem di) {
        // StateInfo may be null. In that case status, change status, progress, the discovered and
        // edited flags and the alert fields are all left unset in the DTO.
        StateInfo si = di.getStateInfo();
        VmwareDiscoveryItemDto dto = new VmwareDiscoveryItemDto()
                .setType(di.getType() == null ? null : di.getType().name())
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setProxyTransporterVid(di.getProxyTransporterVid())
                .setLicenseEditions(di.getLicenseEditions());
        dto.setVid(InventoryTypeService.toVid(di))
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(STATE.class, di.getState()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setConfirmToProceed(di.getConfirmToProceed());
        if (si != null) {
            dto.setStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                    .setChangeStatus(DtoHelperService.convertTo(DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                    .setWasDiscoveredOnce(si.getChangeStatus() == null || !si.getChangeStatus().createIsPending())
                    .setWasEdited(si.getChangeStatus() != null && si.getChangeStatus().changeIsPending())
                    .setProgress(si.getProgress());
            Alert alert = si.getAlert();
            // Alert code, title and description are copied only when the state carries an alert.
            // Otherwise they stay unset.
            if (alert != null) {
                dto.setAlertErrorCode(alert.getErrorCode())
                        .setAlertTitle(alert.getTitle())
                        .setAlertDescription(alert.getDescription());
            }
        }
        return dto;
    }
}
