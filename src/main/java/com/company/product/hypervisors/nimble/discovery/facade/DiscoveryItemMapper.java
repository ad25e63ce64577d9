/*
 * Converts a domain discovery item into the API response DTO returned to remote callers. map
 * copies the plain fields, asks LockService whether the item is locked, and converts enum-like
 * values into ApiConstants types through DtoHelperService.convertTo. Helper methods then fill
 * state, alert and vid details. The helpers write into the same DTO instance that map creates and
 * returns. The mapper holds no state of its own beyond the lock service.
 */
package com.company.product.hypervisors.nimble.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryItemMapper {

    /**
     * Queried once per mapped item to fill the DTO's locked flag.
     */
    private @Autowired LockService lockService;

    public DiscoveryItemMapper(LockService lockServiceMock) {
        this.lockService = lockServiceMock;
    }

    public HpeNimbleDiscoveryItemResponseDto map(@NonNull final HpeNimbleDiscoveryItem source) {
        // Lock state is looked up live for each item, so two maps of the same item can differ if
        // the lock changes in between.
        final boolean locked = lockService.isLocked(source);
        final ApiConstants.STATE state = DtoHelperService.convertTo(ApiConstants.STATE.class, source.getState());

        final HpeNimbleDiscoveryItemResponseDto hpeNimbleDiscoveryItemResponseDto = new HpeNimbleDiscoveryItemResponseDto();
        // Setters return the DTO so calls chain; the two chains write different fields, so their
        // order does not matter.
        hpeNimbleDiscoveryItemResponseDto.setName(source.getName())
                .setState(state)
                .setPreventModification(source.getPreventModification());
        hpeNimbleDiscoveryItemResponseDto.setId(source.getId())
                .setHost(source.getHost())
                .setPort(source.getPort())
                .setUsername(source.getUsername())
                .setVolumeCount(source.getVolumeCount())
                .setSnapshotCount(source.getSnapshotCount())
                .setSystemVersion(source.getSystemVersion())
                .setModel(source.getModel())
                .setDeviceType(DtoHelperService.convertTo(ApiConstants.HPE_NIMBLE_DEVICE_TYPE.class, source.getDeviceType()))
                .setLocked(locked);
        // Runs after the plain fields; a null state info leaves status, change status, progress,
        // alert and the two flags at the DTO's defaults.
        mapStateInfo(hpeNimbleDiscoveryItemResponseDto, source.getStateInfo());
        mapVid(hpeNimbleDiscoveryItemResponseDto, source);

        return hpeNimbleDiscoveryItemResponseDto;
    }

    private void mapVid(HpeNimbleDiscoveryItemResponseDto target, HpeNimbleDiscoveryItem source) {
        // The same vid string fills both vid and targetVid, so the two fields are always equal for
        // a mapped item.
        final String vid = InventoryTypeService.toVid(source);
        target.setVid(vid);
        target.setTargetVid(vid);
    }

    private void mapStateInfo(final HpeNimbleDiscoveryItemResponseDto target, final HpeNimbleStateInfo stateInfo) {
        if (stateInfo != null) {
            final ApiConstants.DISCOVERY_ITEM_STATUS status = DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, stateInfo.getStatus());
            final ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus = DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, stateInfo.getChangeStatus());

            target.setStatus(status);
            target.setChangeStatus(changeStatus);
            target.setProgress(stateInfo.getProgress());
            mapAlert(target, stateInfo.getAlert());
            // wasDiscoveredOnce is the negation of a pending create and wasEdited mirrors a
            // pending change, both read from the raw change status rather than the converted one.
            target.setWasDiscoveredOnce(!stateInfo.getChangeStatus().createIsPending());
            target.setWasEdited(stateInfo.getChangeStatus().changeIsPending());
        }
    }

    private void mapAlert(HpeNimbleDiscoveryItemResponseDto target, Alert alert) {
        // A missing alert leaves all three alert fields unset rather than writing nulls into them.
        if (alert != null) {
            target.setAlertDescription(alert.getDescription());
            target.setAlertErrorCode(alert.getErrorCode());
            target.setAlertTitle(alert.getTitle());
        }
    }
}
