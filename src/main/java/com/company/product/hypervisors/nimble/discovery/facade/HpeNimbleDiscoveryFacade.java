/*
 * Exposes discovery item operations as remoting API methods, each guarded by Spring Security
 * permissions and some also annotated with a licensing property. Request DTOs are copied into core
 * request objects and passed to HpeNimbleDiscoveryItemService. Returned domain items are turned
 * into response DTOs by DiscoveryItemMapper. Core HpeNimbleDiscoveryException failures are wrapped
 * in HpeNimbleDiscoveryManagementException, so remote callers see one checked exception type.
 * getDiscoveryItem looks items up by numeric id, rollback looks them up by vid, and update
 * identifies its target by the vid inside the request.
 */
package com.company.product.hypervisors.nimble.discovery.facade;

import com.company.product.api.hypervisors.hpenimble.discovery.HpeNimbleDiscoveryManagement;
import com.company.product.api.hypervisors.hpenimble.discovery.HpeNimbleDiscoveryManagementException;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.CreateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemListResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.UpdateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(HpeNimbleDiscoveryManagement.class)
public class HpeNimbleDiscoveryFacade implements HpeNimbleDiscoveryManagement {

    private @Autowired HpeNimbleDiscoveryItemService nimbleDiscoveryItemService;
    private @Autowired DiscoveryItemMapper discoveryItemMapper;

    public HpeNimbleDiscoveryFacade(HpeNimbleDiscoveryItemService nimbleDiscoveryItemService,
                                    DiscoveryItemMapper discoveryItemMapper) {
        this.nimbleDiscoveryItemService = nimbleDiscoveryItemService;
        this.discoveryItemMapper = discoveryItemMapper;
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_HPE_NIMBLE_DI", "PERMISSION_MANAGE_HPE_ALLETRA_5000_6000_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public Long create(@NonNull final CreateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException {
        try {
            // The device type is converted from the API enum into the domain TYPE via
            // DtoHelperService; the other fields, password included, are copied as given.
            final CreateHpeNimbleDiscoveryItemRequest request = new CreateHpeNimbleDiscoveryItemRequest()
                    .setName(requestDto.getName())
                    .setHost(requestDto.getHost())
                    .setPort(requestDto.getPort())
                    .setUsername(requestDto.getUsername())
                    .setPassword(requestDto.getPassword())
                    .setDeviceType(
                            DtoHelperService.convertTo(
                                    HpeNimbleDiscoveryItem.TYPE.class,
                                    requestDto.getDeviceType()
                            )
                    );
            // Returns the id the service assigns to the new item; no DTO is built, so callers
            // fetch the item separately if they need its state.
            return nimbleDiscoveryItemService.createDiscoveryItem(request);
        } catch (HpeNimbleDiscoveryException e) {
            // The core exception is kept as the cause, so callers that unwrap it still see the
            // original exception type.
            throw new HpeNimbleDiscoveryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_HPE_NIMBLE_DI", "PERMISSION_VIEW_HPE_ALLETRA_5000_6000_DI"})
    public HpeNimbleDiscoveryItemResponseDto getDiscoveryItem(@NonNull final Long discoveryItemId) throws HpeNimbleDiscoveryManagementException {
        final Optional<HpeNimbleDiscoveryItem> discoveryItem = nimbleDiscoveryItemService.getById(discoveryItemId);
        // An empty Optional becomes a DISCOVERY_NOT_FOUND error rather than a null result.
        if (discoveryItem.isPresent()) {
            return discoveryItemMapper.map(discoveryItem.get());
        } else {
            throw new HpeNimbleDiscoveryManagementException(
                    new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND)
            );
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_HPE_NIMBLE_DI", "PERMISSION_VIEW_HPE_ALLETRA_5000_6000_DI"})
    public HpeNimbleDiscoveryItemListResponseDto getDiscoveryItems() {
        // Maps every item the service returns, in its order; with no items the response carries an
        // empty list, not null. Each item costs one lock lookup inside the mapper.
        final List<HpeNimbleDiscoveryItemResponseDto> discoveryItemDtos = nimbleDiscoveryItemService.getAll().stream()
                .map(discoveryItemMapper::map).collect(Collectors.toList());
        final HpeNimbleDiscoveryItemListResponseDto response = new HpeNimbleDiscoveryItemListResponseDto();
        response.setItems(discoveryItemDtos);
        return response;
    }

    /**
     * Only the first manage permission is listed here, so unlike create and update, holding just
     * the second one does not admit the caller.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_HPE_NIMBLE_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public void rollback(@NonNull final String vid) throws HpeNimbleDiscoveryManagementException {
        final Optional<HpeNimbleDiscoveryItem> discoveryItem = nimbleDiscoveryItemService.getByVid(vid);
        // An unknown vid is reported with an IllegalArgumentException cause, whereas
        // getDiscoveryItem uses DISCOVERY_NOT_FOUND.
        if (!discoveryItem.isPresent()) throw new HpeNimbleDiscoveryManagementException(new IllegalArgumentException());

        try {
            nimbleDiscoveryItemService.rollback(discoveryItem.get());
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HpeNimbleDiscoveryManagementException(exception);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_HPE_NIMBLE_DI", "PERMISSION_MANAGE_HPE_ALLETRA_5000_6000_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_HPE_NIMBLE, value = true)
    public HpeNimbleDiscoveryItemResponseDto update(@NonNull final UpdateHpeNimbleDiscoveryItemRequestDto requestDto)
            throws HpeNimbleDiscoveryManagementException {
        try {
            // No device type is copied here; the vid in the request tells the service which item
            // to change.
            final UpdateHpeNimbleDiscoveryItemRequest updateRequest = new UpdateHpeNimbleDiscoveryItemRequest()
                    .setHost(requestDto.getHost())
                    .setPort(requestDto.getPort())
                    .setUsername(requestDto.getUsername())
                    .setPassword(requestDto.getPassword())
                    .setVid(requestDto.getVid())
                    .setName(requestDto.getName());
            final HpeNimbleDiscoveryItem discoveryItem = nimbleDiscoveryItemService.updateDiscoveryItem(updateRequest);
            // The item the service returns after updating is mapped, so the response shows the
            // values the service returned and the lock state at that moment.
            return discoveryItemMapper.map(discoveryItem);
        } catch (HpeNimbleDiscoveryException exception) {
            throw new HpeNimbleDiscoveryManagementException(exception);
        }
    }
}
