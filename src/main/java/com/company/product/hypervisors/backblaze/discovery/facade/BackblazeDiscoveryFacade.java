/*
 * Serves the remote API by turning request DTOs into BackblazeDiscoveryItemRequest objects for
 * BackblazeDiscoveryService, and stored accounts back into DTOs. Write methods look the account up
 * by vid through getDi, which checks the type and the prevent-modification flag before the service
 * is called. create always queues a background refresh through refreshAfterChange, while update
 * queues one only when the returned change status has changes. Read methods build each DTO with
 * toDto, which also asks LockService for the lock state and counts the account's buckets.
 */
package com.company.product.hypervisors.backblaze.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.backblaze.discovery.BackblazeDiscovery;
import com.company.product.api.hypervisors.backblaze.discovery.BackblazeDiscoveryException;
import com.company.product.api.hypervisors.backblaze.discovery.dto.BackblazeDiscoveryItemDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.CreateBackblazeDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.GetBackblazeDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.backblaze.discovery.dto.UpdateBackblazeDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.BackblazeDiscoveryService;
import com.company.product.hypervisors.backblaze.discovery.core.call.BackblazeDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.backblaze.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remote API for Backblaze B2 accounts. Adding or editing an account starts its refresh in the
 * background; failures of that refresh show on the account as its alert. Every method wraps its
 * failures in BackblazeDiscoveryException.
 */
@Service
@RemotingApiAction(BackblazeDiscovery.class)
public class BackblazeDiscoveryFacade implements BackblazeDiscovery {

    /**
     * Marker compared with the incoming secret in update. A matching secret is passed to the
     * service as null, so the marker itself never reaches the service as the secret.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackblazeDiscoveryService discoveryService;
    /**
     * Used only in toDto, to report whether an account is currently locked.
     */
    @Autowired
    private LockService lockService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public Long create(CreateBackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException {
        try {
            // An empty name falls back to the access key. For example, a request with name "" and
            // access key "abc" creates an account named "abc". Without this fallback the account
            // would have no usable display name.
            BackblazeDiscoveryItem di = discoveryService.create(new BackblazeDiscoveryItemRequest()
                    .setName(StringUtils.isEmpty(request.getName()) ? request.getAccessKey() : request.getName())
                    .setRegion(request.getRegion())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAutoAcceptNewCert(request.getAutoAcceptNewCert()));
            // The refresh only runs after the account exists, because the refresh request needs
            // the created item. It runs asynchronously, so the id is returned before discovery
            // finishes, and errors raised while it runs go to the account's alert instead of to
            // this call.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public void update(UpdateBackblazeDiscoveryItemRequestDto request) throws BackblazeDiscoveryException {
        try {
            // Passing true makes getDi reject vids of another type and accounts that prevent
            // modification, before anything is changed.
            BackblazeDiscoveryItem di = getDi(request.getVid(), true);
            // di is replaced by the service's result so that the change status checked below is
            // read from the updated instance, not from the one loaded above.
            di = discoveryService.update(new BackblazeDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setRegion(request.getRegion())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(FAKE_PASSWORD.equals(request.getSecretAccessKey()) ? null : request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAutoAcceptNewCert(request.getAutoAcceptNewCert()));
            // An update whose result reports no changes skips the refresh, so saving a form
            // without edits starts no discovery.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_BACKBLAZE, value = true)
    public void rollback(String vid) throws BackblazeDiscoveryException {
        try {
            // The same lookup as update is used, so accounts that prevent modification cannot be
            // rolled back either.
            discoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public GetBackblazeDiscoveryItemStatesResponseDto getDiscoveryItems() throws BackblazeDiscoveryException {
        try {
            List<BackblazeDiscoveryItemDto> items = new ArrayList<>();
            // Every stored account becomes one DTO. Because toDto runs a lock lookup and a bucket
            // count for each account, the cost of this call grows with the number of accounts.
            for (BackblazeDiscoveryItem di : gr.getAll(BackblazeDiscoveryItem.class)) {
                items.add(toDto(di));
            }
            return new GetBackblazeDiscoveryItemStatesResponseDto().setItems(items);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public BackblazeDiscoveryItemDto getDiscoveryItem(Long id) throws BackblazeDiscoveryException {
        try {
            // The numeric id is turned into a vid of the account type. Passing false lets accounts
            // that prevent modification still be read.
            return toDto(getDi(InventoryTypeService.toVid(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    public void refreshAll() throws BackblazeDiscoveryException {
        try {
            RefreshAllDiscoveryItemsRequest request = new RefreshAllDiscoveryItemsRequest();
            // The refresh of all accounts runs in the background, and the request is flagged to
            // skip on lock failure instead of failing the call.
            request.setAsync(true);
            request.setSkipOnLockFail(true);
            discoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public List<SelectListItem> getBuckets(Long accountId) throws BackblazeDiscoveryException {
        try {
            // Unlike the other methods, this loads the account straight by id, without going
            // through getDi and its type check.
            BackblazeDiscoveryItem di = gr.get(BackblazeDiscoveryItem.class, accountId);
            List<SelectListItem> result = new ArrayList<>();
            // Buckets are selected by their discoveryItem attribute and sorted with NAME_ASC_CI.
            // Each list entry is built from the bucket name and the bucket id as a string.
            for (BackblazeBucket bucket : gr.getMultipleByAttribute(BackblazeBucket.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
                result.add(new SelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Throwable t) {
            throw new BackblazeDiscoveryException(t);
        }
    }

    /**
     * Shared by create and update. Because of the ALERT error target, a refresh failure is
     * recorded on the account rather than reported to the caller.
     */
    private void refreshAfterChange(BackblazeDiscoveryItem di) throws Exception {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        request.setAsync(true);
        request.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        discoveryService.refresh(request);
    }

    private BackblazeDiscoveryItemDto toDto(BackblazeDiscoveryItem di) {
        BackblazeStateInfo si = di.getStateInfo();
        String vid = InventoryTypeService.toVid(di);
        BackblazeDiscoveryItemDto dto = new BackblazeDiscoveryItemDto();
        // The same vid is used as both vid and targetVid. wasDiscoveredOnce is the negation of
        // createIsPending, and wasEdited mirrors changeIsPending.
        dto.setVid(vid)
                .setTargetVid(vid)
                .setName(di.getName())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                .setPreventModification(di.getPreventModification())
                .setLocked(lockService.isLocked(di))
                .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                .setWasEdited(si.getChangeStatus().changeIsPending())
                .setProgress(si.getProgress());
        // Without an alert, the three alert fields of the DTO are left unset.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        // The bucket count comes from a separate count query. A null auto-accept flag is reported
        // as false.
        dto.setAccessKey(di.getAccessKey())
                .setRegion(di.getRegion())
                .setBucketCount(gr.getInstanceCount(BackblazeBucket.class, null, "discoveryItem", di))
                .setAutoAcceptNewCert(Boolean.TRUE.equals(di.getIsAutoAcceptNewCert()));
        return dto;
    }

    private BackblazeDiscoveryItem getDi(String vid, boolean checkPreventModification) throws BackblazeDiscoveryException {
        // The type is checked from the vid alone, before any lookup. A vid of another type fails
        // with the invalid-type message and never touches storage.
        if (!InventoryUtils.is(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, vid)) {
            throw new BackblazeDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        BackblazeDiscoveryItem di;
        try {
            di = InventoryUtils.getExisting(gr, vid);
        } catch (Exception e) {
            throw new BackblazeDiscoveryException(e);
        }
        // This check runs only for write paths. It comes after the lookup because it needs the
        // loaded account's flag.
        if (checkPreventModification && di.getPreventModification()) {
            throw new BackblazeDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }
}
