/*
 * Exposes Office 365 discovery items to remote API callers: listing, reading, creating, updating,
 * rolling back and refreshing them, plus the app-permission grant and device-code steps. Each
 * public method is guarded by a view or manage permission. It turns its DTO into a service
 * request, hands it to the discovery, item or permission service, and converts any result back to
 * a DTO. Everything inside those try blocks is rethrown as Office365DiscoveryException; only the
 * create and update parameter checks run outside that wrapping. Single-item reads, updates and
 * rollbacks load items through getDi, and create and changed updates end with an asynchronous
 * refresh of the item.
 */
package com.company.product.hypervisors.office365.discovery.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.office365.discovery.Office365Discovery;
import com.company.product.api.hypervisors.office365.discovery.Office365DiscoveryException;
import com.company.product.api.hypervisors.office365.discovery.dto.CreateOffice365DiscoveryItemRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GenerateDeviceCodeResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetAccessTokenResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GetOffice365DiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.hypervisors.office365.discovery.dto.Office365DiscoveryItemDto;
import com.company.product.api.hypervisors.office365.discovery.dto.UpdateOffice365DiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365PermissionService;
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
@RemotingApiAction({Office365Discovery.class})
public class Office365DiscoveryFacade implements Office365Discovery {

    // Does the create, update, rollback and refresh work on items; this facade only builds its
    // request objects.
    @Autowired
    private Office365DiscoveryService office365DiscoveryService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;
    // Handles app-permission grants and the device-code and access-token steps.
    @Autowired
    private Office365PermissionService office365PermissionService;
    // Converts permission DTOs to service requests and results back to DTOs; the static convertTo
    // calls used below map API enum values.
    @Autowired
    private DtoHelperService dtoHelperService;
    // Supplies the inventory collector that turns stored items into DTOs.
    @Autowired
    private IntegrationLocatorService integrationLocatorService;


    // The only method here that is also allowed for the master tenant; it needs view permission
    // alone.
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_VIEW_OFFICE365_DI"})
    @Override
    public GetOffice365DiscoveryItemStatesResponseDto getDiscoveryItems() throws Office365DiscoveryException {
        try {
            final List<Office365DiscoveryItemDto> dtoList = new ArrayList<>();

            final GetOffice365DiscoveryItemStatesResponseDto response = new GetOffice365DiscoveryItemStatesResponseDto().setItems(dtoList);

            // The callback cannot throw checked exceptions, so a conversion failure is wrapped in
            // RuntimeException and then wrapped again by the outer catch as
            // Office365DiscoveryException.
            gr.iterateAll(Office365DiscoveryItem.class, (final Office365DiscoveryItem item) -> {
                try {
                    // The collector returns a general DTO type, which is cast to the Office 365
                    // DTO before it is added to the list handed to setItems above.
                    dtoList.add((Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(item));
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            });
            return response;
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_OFFICE365_DI"})
    @Override
    public Office365DiscoveryItemDto getDiscoveryItem(final Long id) throws Office365DiscoveryException {
        try {
            // The numeric id becomes a vid built with the same type constant that getDi checks.
            // The modification lock is not checked because nothing is changed.
            final Office365DiscoveryItem di = getDi(InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, id), false);
            return (Office365DiscoveryItemDto) getOffice365InvetoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_OFFICE365_DI"})
    @Override
    public void updateLastViewed(final Long id) throws Office365DiscoveryException {
        try {
            // Passes the raw id straight to the item service, without getDi's type, existence and
            // lock checks.
            office365DiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }


    // Needs manage permission and the license property that allows creating Office 365 items.
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public Long create(final CreateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {
        // Runs before the try block, so a validation failure propagates as ValidationUtils throws
        // it rather than wrapped in Office365DiscoveryException.
        validateParameters(request);
        try {
            // Enum-valued fields arrive as API values and are mapped with
            // DtoHelperService.convertTo; the converted discovery services are put into a new
            // ArrayList.
            CreateOffice365DiscoveryItemRequest serviceRequest = new CreateOffice365DiscoveryItemRequest()
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setClientSecret(request.getClientSecret())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(new ArrayList<>(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices())))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi());

            final Office365DiscoveryItem di = office365DiscoveryService.create(serviceRequest);
            // Requests an asynchronous refresh of the new item before its id is returned.
            refreshAfterChange(di);
            return di.getId();
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    private void validateParameters(final CreateOffice365DiscoveryItemRequestDto request) {
        // The auth type decides which credential is required: certificate auth needs a client
        // certificate vid, and any other type needs a client secret.
        boolean isCertificateAuth = ApiConstants.OFFICE365_AUTH_TYPE.CERTIFICATE.equals(request.getAuthType());

        ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", "name");
        ValidationUtils.assertNotEmpty(request.getTenantId(), "common.error.empty.value", "tenantId");
        ValidationUtils.assertNotEmpty(request.getClientId(), "common.error.empty.value", "clientId");

        if (isCertificateAuth) {
            ValidationUtils.assertNotEmpty(request.getClientCertificateVid(), "common.error.empty.value", "ClientCertificateVid");
        } else {
            ValidationUtils.assertNotEmpty(request.getClientSecret(), "common.error.empty.value", "clientSecret");
        }
        // This check comes before the SharePoint test below, which calls contains on the same
        // list.
        ValidationUtils.assertNotEmpty(request.getDiscoveryServices(), "common.error.empty.value", "discoveryServices");

        // With non-certificate auth, selecting SharePoint also requires a username and password.
        // For example, a secret-based request listing SHARE_POINT with an empty username fails
        // here, while the same request with certificate auth passes.
        if (!isCertificateAuth && request.getDiscoveryServices().contains(ApiConstants.OFFICE365_DISCOVERY_SERVICE.SHARE_POINT)) {
            ValidationUtils.assertNotEmpty(request.getUsername(), "common.error.empty.value", "username");
            ValidationUtils.assertNotEmpty(request.getPassword(), "common.error.empty.value", "password");
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public void update(final UpdateOffice365DiscoveryItemRequestDto request) throws Office365DiscoveryException {
        // Reuses the create checks, so the same credential and SharePoint rules apply to updates;
        // like create, this runs outside the try.
        validateParameters(request);

        try {
            // Loaded with the modification check, so an item flagged preventModification is
            // rejected before any change is built.
            Office365DiscoveryItem di = getDi(request.getVid(), true);
            // A client secret equal to the placeholder $FAKE_PASSWORD$ is cleared to null rather
            // than passed on as a value; the password below is treated the same way.
            if ("$FAKE_PASSWORD$".equals(request.getClientSecret())) {
                request.setClientSecret(null);
            }
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(null);
            }
            UpdateOffice365DiscoveryItemRequest serviceRequest = (UpdateOffice365DiscoveryItemRequest) new UpdateOffice365DiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setAuthType(DtoHelperService.convertTo(Office365DiscoveryItem.AUTH_TYPE.class, request.getAuthType()))
                    .setClientSecret(request.getClientSecret())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setDiscoveryServices(new ArrayList<>(DtoHelperService.convertTo(Office365DiscoveryItem.DISCOVERY_SERVICE.class, request.getDiscoveryServices())))
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi());

            di = office365DiscoveryService.update(serviceRequest);
            // A refresh runs only when the item's change status reports changes, so an update that
            // alters nothing triggers no refresh.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    // Needs manage permission and the create license; the getDi lock check also blocks rollback of
    // items flagged preventModification.
    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_OFFICE365, value = true)
    @Override
    public void rollback(final String vid) throws Office365DiscoveryException {
        try {
            Office365DiscoveryItem di = getDi(vid, true);

            office365DiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    // Only view permission is required, even though this starts refresh work on all items.
    @RemotingApiMethod
    @Secured({"PERMISSION_VIEW_OFFICE365_DI"})
    @Override
    public void refreshAll() throws Office365DiscoveryException {
        try {
            // Runs asynchronously, and skip-on-lock-fail lets items whose lock cannot be taken be
            // skipped instead of failing the whole refresh.
            final RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest().setAsync(true)
                    .setSkipOnLockFail(true);
            office365DiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Override
    public GrantPermissionsResponseDto createAndGrantNewPermission(final GrantPermissionsRequestDto request) throws Office365DiscoveryException {
        try {
            // Maps the DTO to the service request; the grant result is mapped back to
            // GrantPermissionsResponseDto the same way.
            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantNewPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Override
    public GrantPermissionsResponseDto grantExistingAppPermission(final GrantPermissionsRequestDto request) throws Office365DiscoveryException {
        try {
            final String secret = "$FAKE_PASSWORD$";
            // When the placeholder comes with a vid, the stored secret of that existing item is
            // put into the request instead. Without a vid, the placeholder is passed on unchanged.
            if (secret.equals(request.getClientSecret()) && request.getVid() != null) {
                // Loaded with InventoryUtils.getExisting rather than getDi, so no type or
                // modification-lock check applies here.
                Office365DiscoveryItem existingDi = (Office365DiscoveryItem) InventoryUtils.getExisting(gr, request.getVid());
                request.setClientSecret(existingDi.getClientSecret());
            }

            GrantPermissionsRequest grantPermissionsRequest = dtoHelperService.create(request);
            return dtoHelperService.create(office365PermissionService.grantExistingPermission(grantPermissionsRequest));
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Override
    public GenerateDeviceCodeResponseDto generateDeviceCode() throws Office365DiscoveryException {
        try {
            // The service's DTO is returned as is, with no conversion in this facade.
            return office365PermissionService.generateDeviceCode();
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured({"PERMISSION_MANAGE_OFFICE365_DI"})
    @Override
    public GetAccessTokenResponseDto getAccessToken(final String deviceCode) throws Office365DiscoveryException {
        try {
            // The device code supplied by the caller is passed straight to the permission service,
            // and its response DTO is returned unchanged.
            return office365PermissionService.getAccessToken(deviceCode);
        } catch (Throwable t) {
            throw new Office365DiscoveryException(t);
        }
    }

    // Builds an asynchronous single-item refresh whose errors are directed to alerts. The service
    // exception it declares is caught and wrapped by each calling method.
    private void refreshAfterChange(final Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di)
                .setAsync(true)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        office365DiscoveryService.refresh(request);
    }

    private Office365DiscoveryItem getDi(final String vid, final boolean checkPreventModification) throws Office365DiscoveryException {
        try {
            // Rejects a vid of any other inventory type before any lookup is done.
            if (!InventoryUtils.is(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, vid)) {
                throw new Office365DiscoveryException(Lang.get("common.error.invalid.type"));
            }
            final Office365DiscoveryItem di = (Office365DiscoveryItem) InventoryUtils.get(gr, vid);
            // A vid of the right type with no stored item fails here with common.no.item.
            ValidationUtils.assertNotNull(di, "common.no.item");

            // Only the write paths pass true, so reads still load items flagged to prevent
            // modification.
            if (checkPreventModification && di.getPreventModification()) {
                throw new Office365DiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new Office365DiscoveryException(e);
        }
    }

    // Looks up the registered InventoryCollector integrations on every call and picks the one
    // keyed by the OFFICE365 hypervisor type.
    private InventoryCollector getOffice365InvetoryCollector() {
        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.OFFICE365);
    }
}
