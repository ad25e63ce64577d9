/*
 * Serves the PhysicalDiscovery remoting API for physical discovery items. Each public method
 * carries a @Secured permission, and the changing ones also carry a license property. Each method
 * delegates to the discovery service, the item service or the transporter service and wraps
 * failures in PhysicalDiscoveryException. Create, and updates to items whose creation is still
 * pending, take a comma-separated host string. That string is validated and split into one item
 * per host, and an asynchronous refresh then starts for each new or changed item. Item lookups
 * turn numeric ids into typed vids and can refuse items flagged to prevent modification.
 */
package com.company.product.hypervisors.physical.discovery.facade;

import com.company.product.api.hypervisors.physical.discovery.PhysicalDiscovery;
import com.company.product.api.hypervisors.physical.discovery.PhysicalDiscoveryException;
import com.company.product.api.hypervisors.physical.discovery.dto.CreatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.GetPhysicalDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.physical.discovery.dto.PhysicalDiscoveryItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.UpdatePhysicalDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(PhysicalDiscovery.class)
public class PhysicalDiscoveryFacade implements PhysicalDiscovery {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    private TransporterService transporterService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PHYSICAL_DI")
    public GetPhysicalDiscoveryItemStatesResponseDto getDiscoveryItems() throws PhysicalDiscoveryException {
        try {
            // This list is used only for its size, to presize the result list. The DTOs themselves
            // are built in the iteration below.
            final List<PhysicalDiscoveryItem> items = gr.getAll(PhysicalDiscoveryItem.class);
            final List<PhysicalDiscoveryItemDto> dtoList = new ArrayList<>(items.size());

            // The lambda cannot throw checked exceptions, so conversion failures are wrapped in
            // RuntimeException. The outer catch then wraps them again as
            // PhysicalDiscoveryException.
            gr.iterateAll(PhysicalDiscoveryItem.class, item -> {
                try {
                    dtoList.add((PhysicalDiscoveryItemDto) getPhysicalInventoryCollector().convertToDIDto(
                            item));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            return new GetPhysicalDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PHYSICAL_DI")
    public PhysicalDiscoveryItemDto getDiscoveryItem(Long id) throws PhysicalDiscoveryException {
        try {
            // Passes false, so items flagged to prevent modification can still be read.
            PhysicalDiscoveryItem di = getDi(id, false);
            return (PhysicalDiscoveryItemDto) getPhysicalInventoryCollector().convertToDIDto(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PHYSICAL_DI")
    public void updateLastViewed(Long id) throws PhysicalDiscoveryException {
        try {
            // Only the id is passed on; no type check or modification check is done here, unlike
            // the getDi-based methods.
            physicalDiscoveryItemService.updateLastViewed(id);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PHYSICAL_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
    public void create(CreatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
        try {
            // The raw host may hold several comma-separated hosts. For example, "h1, h2" becomes
            // two entries and yields two new items.
            final List<String> hostnameOrIps = NetworkUtils.extractHostnameOrIps(request.getHost());
            // Rejects host lists with fewer than 1 or more than 256 entries before any item is
            // created.
            ValidationUtils.assertInRange(hostnameOrIps, 1, 256, "common.error.not.in.valid.range",
                    new Object[]{"hostnameOrIps"});
            assertValidHosts(request.getHost());

            List<PhysicalDiscoveryItem> diList = new ArrayList<>(hostnameOrIps.size());
            // Duplicate checking and host-based naming apply only for multi-host input. A single
            // host keeps the requested name and is created even if another item already has that
            // host.
            createDiForHostnameOrIps(hostnameOrIps, request, diList, hostnameOrIps.size() > 1);

            // Refresh starts only after every item has been created. A failure in creation
            // therefore leaves no refresh started for the items created before it.
            for (PhysicalDiscoveryItem di : diList) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PHYSICAL_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
    public void update(UpdatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
        try {
            List<PhysicalDiscoveryItem> diList = new ArrayList<>();
            PhysicalDiscoveryItem di = getDi(request.getVid(), true);
            // An item whose create is still pending has never been discovered, so its host may
            // still be replaced by a multi-host list. After the first discovery, only single-host
            // edits are allowed.
            final boolean wasDiscoveredOnce = !di.getStateInfo().getChangeStatus().createIsPending();

            // The client sends this marker string when the password field was not edited, so the
            // stored password is reused instead of being overwritten with the marker.
            if ("$FAKE_PASSWORD$".equals(request.getPassword())) {
                request.setPassword(di.getPassword());
            }

            if (!wasDiscoveredOnce) {
                List<String> hostnameOrIps = NetworkUtils.extractHostnameOrIps(request.getHost());
                ValidationUtils.assertInRange(hostnameOrIps, 1, 256, "common.error.not.in.valid.range",
                        new Object[]{"hostnameOrIps"});
                assertValidHosts(request.getHost());

                if (!hostnameOrIps.isEmpty()) {
                    // The existing item takes the first host. For "h1,h2,h3" it is updated to h1,
                    // and h2 and h3 go to the creation loop below.
                    request.setHost(hostnameOrIps.getFirst());
                    diList.add(updateDi(di, request));
                    hostnameOrIps.removeFirst();
                }
                // The update DTO is passed where a create DTO is expected, so it must be a
                // subtype. Duplicate checking is forced on here, so remaining hosts that already
                // have items are skipped.
                createDiForHostnameOrIps(hostnameOrIps, request, diList, true);
            } else {
                // The host is re-validated only when it actually changes. An unchanged host that
                // would now fail validation is still accepted.
                if (request.getHost() != null && !request.getHost().equals(di.getHost())) {
                    assertValidHosts(request.getHost());
                }
                diList.add(updateDi(di, request));
            }

            for (PhysicalDiscoveryItem diToRefresh : diList) {
                // Only items whose change status reports changes are refreshed. An update that
                // changed nothing triggers no discovery.
                if (diToRefresh.getStateInfo().getChangeStatus().hasChanges()) {
                    refreshAfterChange(diToRefresh);
                }
            }
       } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    private void assertValidHosts(String rawHost) {
        if (rawHost == null) {
            throw new IllegalArgumentException(Lang.get("physical.services.discovery.invalid.host",
                    new Object[]{"null"}));
        }

        // The limit -1 keeps trailing empty tokens. For example, "a," yields "a" and "", and the
        // empty token is passed to the validator rather than dropped.
        for (String token : rawHost.split(",", -1)) {
            if (!NetworkUtils.isValidPhysicalHostToken(token)) {
                // The message shows the trimmed token, while validation sees the untrimmed one.
                throw new IllegalArgumentException(Lang.get("physical.services.discovery.invalid.host",
                        new Object[]{token.trim()}));
            }
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_PHYSICAL_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_PHYSICAL, value = true)
    public void rollback(String vid) throws PhysicalDiscoveryException {
        try {
            // Passes true, so items flagged to prevent modification cannot be rolled back.
            PhysicalDiscoveryItem di = getDi(vid, true);
            physicalDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PHYSICAL_DI")
    public void refreshAll() throws PhysicalDiscoveryException {
        try {
            // Runs asynchronously with skip-on-lock-fail set, so the call returns without waiting
            // for every item to refresh.
            final RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest)
                    new RefreshAllDiscoveryItemsRequest().setAsync(true).setSkipOnLockFail(true);
            physicalDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    /**
     * Gated by the job license property rather than the inventory property used by create, update
     * and rollback.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_PHYSICAL, value = true)
    @Secured("PERMISSION_MANAGE_PHYSICAL_DI")
    public File downloadPhysicalAgentInstaller(boolean isWindowsOs) throws PhysicalDiscoveryException {
        try {
            return transporterService.getPhysicalAgentInstaller(isWindowsOs);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryException(t);
        }
    }

    /**
     * Unlike the other methods, this one does not set isMasterTenantAllowed. It also catches
     * Exception rather than Throwable, so Errors propagate unwrapped.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_PHYSICAL_DI")
    public FileLevelResponseDto getFolders(String sourceVid, String parentFolder) throws PhysicalDiscoveryException {
        try {
            return physicalDiscoveryService.getFolders(sourceVid, parentFolder);
        } catch (Exception e) {
            throw new PhysicalDiscoveryException(e);
        }
    }

    private void refreshAfterChange(PhysicalDiscoveryItem di) throws PhysicalDiscoveryServiceException {
        // Each refresh runs asynchronously, and its errors are directed to the ALERT target rather
        // than returned to the caller. Callers of create or update do not see discovery failures.
        final RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest)
                new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di)
                        .setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);

        physicalDiscoveryService.refresh(request);
    }

    private PhysicalDiscoveryItem getDi(Long id, boolean checkPreventModification) throws PhysicalDiscoveryException {
        // Builds the typed vid from the numeric id, so both overloads share the same type and
        // modification checks.
        return getDi(InventoryTypeService.toVid(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, id), checkPreventModification);
    }

    private PhysicalDiscoveryItem getDi(String vid, boolean checkPreventModification) throws PhysicalDiscoveryException {
        try {
            // Rejects vids of any other inventory type before lookup. Inside this try, the thrown
            // exception is caught below and wrapped again.
            if (!InventoryUtils.is(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, vid)) {
                throw new PhysicalDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            PhysicalDiscoveryItem di = (PhysicalDiscoveryItem) InventoryUtils.get(gr, vid);
            // A missing item fails with the "common.no.item" key rather than returning null.
            ValidationUtils.assertNotNull(di, "common.no.item");

            // Reads pass false, so an item flagged to prevent modification can still be fetched,
            // while callers that change the item pass true.
            if (checkPreventModification && di.getPreventModification()) {
                throw new PhysicalDiscoveryException(Lang.get("common.prevent.modification"));
            }

            return di;
        } catch (Exception e) {
            throw new PhysicalDiscoveryException(e);
        }
    }

    private PhysicalDiscoveryItem createDi(CreatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
        try {
            // Copies the DTO fields into the service request, converting the type with
            // DtoHelperService. The DTO's current name and host are used, which
            // createDiForHostnameOrIps sets per host before each call.
            CreatePhysicalDiscoveryItemRequest serviceRequest = new CreatePhysicalDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(PhysicalDiscoveryItem.TYPE.class, request.getType()))
                    .setHost(request.getHost())
                    .setSshPort(request.getSshPort())
                    .setUsername(request.getUsername())
                    .setPassword(request.getPassword())
                    .setCredentialVid(request.getCredentialVid())
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setUseExistingAgent(request.getUseExistingAgent());

            return physicalDiscoveryService.create(serviceRequest);
        } catch (Exception e) {
            throw new PhysicalDiscoveryException(e);
        }
    }

    private PhysicalDiscoveryItem updateDi(PhysicalDiscoveryItem di, UpdatePhysicalDiscoveryItemRequestDto request) throws PhysicalDiscoveryException {
        try {
            // Binds the existing item to the request so the service updates it in place. The
            // returned item is what update later checks for changes.
            UpdatePhysicalDiscoveryItemRequest serviceRequest = (UpdatePhysicalDiscoveryItemRequest)
                    new UpdatePhysicalDiscoveryItemRequest()
                            .setDiscoveryItem(di)
                            .setConfirmed(request.getConfirmed())
                            .setName(request.getName())
                            .setHost(request.getHost())
                            .setSshPort(request.getSshPort())
                            .setType(DtoHelperService.convertTo(PhysicalDiscoveryItem.TYPE.class, request.getType()))
                            .setUsername(request.getUsername())
                            .setPassword(request.getPassword())
                            .setProxyTransporterVid(request.getProxyTransporterVid())
                            .setCredentialVid(request.getCredentialVid())
                            .setUseExistingAgent(request.getUseExistingAgent());

            return physicalDiscoveryService.update(serviceRequest);
        } catch (Exception e) {
            throw new PhysicalDiscoveryException(e);
        }
    }

    /**
     * Mutates the shared request, setting its name and host for each host before creating the
     * item. After the call, the request holds the last host processed.
     */
    private void createDiForHostnameOrIps(List<String> hostnameOrIps, CreatePhysicalDiscoveryItemRequestDto request, List<PhysicalDiscoveryItem> diList, boolean checkDuplicate) throws PhysicalDiscoveryException {
        try {
            for (String hostnameOrIp : hostnameOrIps) {
                if (checkDuplicate) {
                    List<PhysicalDiscoveryItem> duplicatedCandidates =
                            physicalDiscoveryItemService.getByHost(hostnameOrIp);

                    // Hosts that already have a discovery item are skipped silently.
                    if (!duplicatedCandidates.isEmpty()) {
                        continue;
                    }
                }

                // When checking duplicates, each item is named after its host. Otherwise the
                // requested name is kept.
                request.setName(!checkDuplicate ? request.getName() : hostnameOrIp);
                request.setHost(hostnameOrIp);
                diList.add(createDi(request));
            }
        } catch (Exception e) {
            throw new PhysicalDiscoveryException(e);
        }
    }

    private InventoryCollector getPhysicalInventoryCollector() {
        // Looks up the collector among the registered InventoryCollector integrations by the
        // PHYSICAL hypervisor type on every call; nothing is cached in a field.
        return integrationLocatorService.getIntegrations(InventoryCollector.class)
                .get(CommonConstants.HvType.PHYSICAL);
    }
}
