/*
 * Remote API for S3-compatible accounts, each method guarded by a permission and, for changes, by
 * a licence property. create and update pass the request fields to S3CompatibleDiscoveryService
 * and then go through refreshAfterChange, which queues an asynchronous refresh. Reads go straight
 * to the GenericResolver and map each item through toDto, which also counts buckets and asks
 * LockService for the lock state. Every method that takes a vid first goes through getDi, which
 * checks the vid's type and, for changes, the prevent-modification flag.
 */
package com.company.product.hypervisors.s3compatible.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscovery;
import com.company.product.api.hypervisors.s3compatible.discovery.S3CompatibleDiscoveryException;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.CreateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.GetS3CompatibleDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.S3CompatibleDiscoveryItemDto;
import com.company.product.api.hypervisors.s3compatible.discovery.dto.UpdateS3CompatibleDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.S3CompatibleDiscoveryService;
import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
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
 * Remote API for S3-compatible storage accounts. Adding or editing an account starts its refresh in the
 * background; failures of that refresh show on the account as its alert. Every method wraps its
 * failures in S3CompatibleDiscoveryException.
 */
@Service
@RemotingApiAction(S3CompatibleDiscovery.class)
public class S3CompatibleDiscoveryFacade implements S3CompatibleDiscovery {

    /**
     * Placeholder the client sends back in place of the secret access key; update turns it into
     * null so the placeholder itself is never passed on as a key.
     */
    private static final String FAKE_PASSWORD = "$FAKE_PASSWORD$";

    @Autowired
    private GenericResolver gr;
    @Autowired
    private S3CompatibleDiscoveryService discoveryService;
    @Autowired
    private LockService lockService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public Long create(CreateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // The service builds and stores the new item; its id is only read after the refresh
            // has been queued.
            S3CompatibleDiscoveryItem di = discoveryService.create(new CreateDiscoveryItemRequest()
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(request.getAcceptNewCertificateAutomatically()));
            // The refresh is queued as asynchronous, so create returns the new id without waiting
            // for discovery to finish.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void update(UpdateS3CompatibleDiscoveryItemRequestDto request) throws S3CompatibleDiscoveryException {
        try {
            // Loading with the check enabled rejects an item marked as prevent modification before
            // any field is changed.
            S3CompatibleDiscoveryItem di = getDi(request.getVid(), true);
            // The item returned by update is the one used afterwards, because its change status
            // decides whether a refresh follows.
            di = discoveryService.update(new CreateDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(FAKE_PASSWORD.equals(request.getSecretAccessKey()) ? null : request.getSecretAccessKey())
                    .setPinnedKey(request.getPinnedKey())
                    .setIsAcceptNewCertificateAutomatically(request.getAcceptNewCertificateAutomatically()));
            // An update that leaves no pending changes starts no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_S3_COMPATIBLE, value = true)
    public void rollback(String vid) throws S3CompatibleDiscoveryException {
        try {
            // Rollback goes through the same type and prevent-modification checks as update.
            discoveryService.rollback(getDi(vid, true));
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    /**
     * Also callable by the master tenant, unlike the other methods.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public GetS3CompatibleDiscoveryItemStatesResponseDto getDiscoveryItems() throws S3CompatibleDiscoveryException {
        try {
            List<S3CompatibleDiscoveryItemDto> items = new ArrayList<>();
            // Every item is mapped separately, and each toDto call runs its own region query,
            // bucket count and lock check.
            for (S3CompatibleDiscoveryItem di : gr.getAll(S3CompatibleDiscoveryItem.class)) {
                items.add(toDto(di));
            }
            return new GetS3CompatibleDiscoveryItemStatesResponseDto().setItems(items);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public S3CompatibleDiscoveryItemDto getDiscoveryItem(Long id) throws S3CompatibleDiscoveryException {
        try {
            // The numeric id is turned into a vid of the discovery item type, so the type check in
            // getDi passes; protected items can still be read because the modification check is
            // off.
            return toDto(getDi(InventoryTypeService.toVid(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, id), false));
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_DI")
    public void refreshAll() throws S3CompatibleDiscoveryException {
        try {
            // The refresh of all items runs asynchronously and is flagged to skip on lock failure
            // rather than fail the call.
            RefreshAllDiscoveryItemsRequest request = new RefreshAllDiscoveryItemsRequest();
            request.setAsync(true);
            request.setSkipOnLockFail(true);
            discoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public List<SelectListItem> getRegions(Long accountId) throws S3CompatibleDiscoveryException {
        try {
            // The region name is the label and the region id, as a string, is the value; that id
            // is what getBucketsByRegion takes.
            S3CompatibleDiscoveryItem di = gr.get(S3CompatibleDiscoveryItem.class, accountId);
            List<SelectListItem> result = new ArrayList<>();
            for (S3CompatibleRegion region : gr.getMultipleByAttribute(S3CompatibleRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di)) {
                result.add(new SelectListItem(region.getName(), region.getId().toString()));
            }
            return result;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_DI")
    public List<SelectListItem> getBucketsByRegion(Long regionId) throws S3CompatibleDiscoveryException {
        try {
            // Same shape as getRegions one level down: buckets of one region, queried with
            // NAME_ASC_CI, labelled by name with the id as the value.
            S3CompatibleRegion region = gr.get(S3CompatibleRegion.class, regionId);
            List<SelectListItem> result = new ArrayList<>();
            for (S3CompatibleBucket bucket : gr.getMultipleByAttribute(S3CompatibleBucket.class, Restriction.NAME_ASC_CI, "region", region)) {
                result.add(new SelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Throwable t) {
            throw new S3CompatibleDiscoveryException(t);
        }
    }

    /**
     * Shared by create and update; the ALERT error target sends refresh failures to the item
     * instead of to the caller.
     */
    private void refreshAfterChange(S3CompatibleDiscoveryItem di) throws Exception {
        RefreshDiscoveryItemRequest request = new RefreshDiscoveryItemRequest().setDiscoveryItem(di);
        request.setAsync(true);
        request.setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        discoveryService.refresh(request);
    }

    /**
     * Builds the client view of an item from its state info, its stored fields, its lock state and
     * a count of its buckets.
     */
    private S3CompatibleDiscoveryItemDto toDto(S3CompatibleDiscoveryItem di) {
        S3CompatibleStateInfo si = di.getStateInfo();
        String vid = InventoryTypeService.toVid(di);
        S3CompatibleDiscoveryItemDto dto = new S3CompatibleDiscoveryItemDto();
        // The vid is used for both vid and targetVid; wasDiscoveredOnce is true once no create is
        // pending, and wasEdited while a change is pending.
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
        // Without an alert, the three alert fields are left unset on the DTO.
        Alert alert = si.getAlert();
        if (alert != null) {
            dto.setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(alert.getTitle())
                    .setAlertDescription(alert.getDescription());
        }
        // The regions are only needed to count their buckets, so they are queried without
        // ordering.
        List<S3CompatibleRegion> regions = gr.getMultipleByAttribute(S3CompatibleRegion.class, null, "discoveryItem", di);
        // The regions are copied into a new list, with null giving an empty one;
        // Boolean.TRUE.equals maps a null auto-accept flag to false.
        dto.setEndpoint(di.getEndpoint())
                .setAccessKey(di.getAccessKey())
                .setRegions(di.getRegions() == null ? new ArrayList<>() : new ArrayList<>(di.getRegions()))
                .setBucketCount(regions.isEmpty() ? 0 : gr.getInstanceCount(S3CompatibleBucket.class, null, "region", regions))
                .setAcceptNewCertificateAutomatically(Boolean.TRUE.equals(di.getIsAcceptNewCertificateAutomatically()));
        return dto;
    }

    /**
     * Shared loader: a vid of the wrong type fails first, then a failed load is wrapped, and the
     * prevent-modification flag is tested only when asked.
     */
    private S3CompatibleDiscoveryItem getDi(String vid, boolean checkPreventModification) throws S3CompatibleDiscoveryException {
        // The type is checked before any load, so a vid of another inventory type never reaches
        // the resolver.
        if (!InventoryUtils.is(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, vid)) {
            throw new S3CompatibleDiscoveryException(Lang.get("common.error.invalid.type"));
        }
        S3CompatibleDiscoveryItem di;
        try {
            di = InventoryUtils.getExisting(gr, vid);
        } catch (Exception e) {
            throw new S3CompatibleDiscoveryException(e);
        }
        // Read methods pass false and still see protected items, while update and rollback pass
        // true and are refused.
        if (checkPreventModification && di.getPreventModification()) {
            throw new S3CompatibleDiscoveryException(Lang.get("common.prevent.modification"));
        }
        return di;
    }
}
