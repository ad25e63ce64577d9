/*
 * Exposes remote API operations for AWS discovery items and AWS transporter hosts, each guarded by
 * a permission and, for item changes, a licence property. Each public method catches the failures
 * it meets and rethrows them wrapped in AwsDiscoveryException. Item lookups go through getDi,
 * which checks the virtual id type, loads the item through the resolver gr and, for modifying
 * calls, rejects items flagged preventModification. Create and update build a service request for
 * AwsDiscoveryService and then queue an asynchronous refresh through refreshAfterChange, while
 * DTOs come from the AWS InventoryCollector found through the integration locator. Transporter
 * methods delegate to AwsTransporterService and then start discovery through TransporterService.
 */
package com.company.product.hypervisors.aws.discovery.facade;

import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.api.hypervisors.aws.discovery.AwsDiscovery;
import com.company.product.api.hypervisors.aws.discovery.AwsDiscoveryException;
import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.api.hypervisors.aws.discovery.dto.CreateAwsDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.aws.discovery.dto.GetAwsDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.aws.discovery.dto.UpdateAwsDiscoveryItemRequestDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.hypervisor.HypervisorDiscoveryException;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshAllDiscoveryItemsRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.integration.InventoryCollector;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * API facade for AWS discovery item CRUD operations.
 */
@Service
@RemotingApiAction(AwsDiscovery.class)
public class AwsDiscoveryFacade implements AwsDiscovery {

    /**
     * Performs the item work behind this facade: create, update, rollback, refresh, refreshAll and
     * the per-region removal check used by canEdit.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * Resolver used to load single entities by vid, list and iterate all items, and run the
     * transporter add inside a write closure.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private AwsDiscoveryItemService awsDiscoveryItemService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Source of the InventoryCollector integrations, from which getAwsInvetoryCollector picks the
     * AWS entry.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private AwsTransporterService awsTransporterService;

    /**
     * Generic transporter operations: checking the pre-shared key on a host and starting discovery
     * of added or deployed hosts.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * @return a {@link GetAwsDiscoveryItemStatesResponseDto} object containing
     * information about all existing discoveryItems
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_AWS_DI")
    public GetAwsDiscoveryItemStatesResponseDto getDiscoveryItems() throws AwsDiscoveryException {
        try {
            // This list is used only to size dtoList; the DTOs themselves are built from the items
            // visited by iterateAll below.
            List<AwsDiscoveryItem> items = gr.getAll(AwsDiscoveryItem.class);
            List<AwsDiscoveryItemDto> dtoList = new ArrayList<>(items.size());
            // The closure cannot throw checked exceptions, so conversion failures are wrapped in
            // RuntimeException here and wrapped once more in AwsDiscoveryException by the outer
            // catch.
            gr.iterateAll(AwsDiscoveryItem.class, (AwsDiscoveryItem item) -> {
                try {
                    AwsDiscoveryItemDto itemDto = (AwsDiscoveryItemDto)
                            getAwsInvetoryCollector()
                                    .convertToDIDto(item);
                    // dtoList is filled in the order iterateAll visits the items.
                    dtoList.add(itemDto);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            return new GetAwsDiscoveryItemStatesResponseDto().setItems(dtoList);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * <p>Returns {@link com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto} for AWS discovery item with specified ID</p>
     *
     * @param id Discovery item numeric ID
     * @return {@link com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto} for AWS discovery item with specified ID
     * @throws AwsDiscoveryException
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_DI")
    public AwsDiscoveryItemDto getDiscoveryItem(Long id)
            throws AwsDiscoveryException {
        try {
            // false skips the preventModification check, so protected items can still be read.
            AwsDiscoveryItem di = getDi(id, false);
            return (AwsDiscoveryItemDto)
                    getAwsInvetoryCollector()
                            .convertToDIDto(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }

    }

    /**
     * Sets the last viewed timestamp for this discovery item
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_DI")
    public void updateLastViewed(Long id) throws AwsDiscoveryException {
        try {
            awsDiscoveryItemService.updateLastViewed(id);
        } catch (Exception e) {
            throw new AwsDiscoveryException(e);
        }
    }

    /**
     * Creates an AWS discovery item and initiates a refresh request
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    @Override
    public Long create(CreateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException {
        try {
            // The API type value is converted to AwsDiscoveryItem.TYPE; regions and both keys are
            // passed through unchanged.
            CreateAwsDiscoveryItemRequest serviceRequest = new CreateAwsDiscoveryItemRequest()
                    .setName(request.getName())
                    .setType(DtoHelperService.convertTo(AwsDiscoveryItem.TYPE.class, request.getType()))
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());

            AwsDiscoveryItem di = awsDiscoveryService.create(serviceRequest);

            // The refresh is queued asynchronously, so the id is returned while discovery of the
            // new item may still be running.
            refreshAfterChange(di);

            return di.getId();
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }

    }

    /**
     * Updates an AWS discovery item and creates a refresh request
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public void update(UpdateAwsDiscoveryItemRequestDto request) throws AwsDiscoveryException {
        try {

            // true makes the lookup fail for items marked preventModification before any field is
            // changed.
            AwsDiscoveryItem di = getDi(request.getVid(), true);
            // A secret equal to this placeholder string is replaced by null, so the placeholder
            // itself is never passed on to the service as a secret.
            if ("$FAKE_PASSWORD$".equals(request.getSecretAccessKey())) {
                request.setSecretAccessKey(null);
            }
            // The cast restores the concrete request type after the chained setters, which is
            // needed for setType below.
            UpdateAwsDiscoveryItemRequest serviceRequest = (UpdateAwsDiscoveryItemRequest) new UpdateAwsDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setName(request.getName())
                    .setRegions(request.getRegions())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey());

            // The type is only applied while creation of the item is still pending; for an item
            // that is already created, the requested type is ignored.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                serviceRequest.setType(DtoHelperService.convertTo(AwsDiscoveryItem.TYPE.class, request.getType()));
            }
            di = awsDiscoveryService.update(serviceRequest);

            // A refresh is queued only when the updated item reports pending changes, so an update
            // that changes nothing starts no discovery.
            if (di.getStateInfo().getChangeStatus().hasChanges()) {
                refreshAfterChange(di);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }

    }
    
    /**
     * Checks to see if removing any of the regions is possible
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public List<OperationCheckResponseDto> canEdit(UpdateAwsDiscoveryItemRequestDto request)
            throws AwsDiscoveryException {
        
        // An empty result means no removed region is blocked and the edit may proceed.
        List<OperationCheckResponseDto> responseDtos = new ArrayList<>();
        try {
            List<String> newRegions = request.getRegions();
            // With no regions in the request, the check returns at once without loading the item,
            // so nothing is reported as blocked.
            if (CollectionUtils.isNullOrEmpty(newRegions)) {
                return responseDtos;
            }
            
            AwsDiscoveryItem di = getDi(request.getVid(), true);
            
            try {
                List<Region> removingRegions = new ArrayList<>();
                
                // figure out which regions are being removed
                List<Region> currentRegions = regionService.get(di);
                for (Region region : currentRegions) {
                    // Regions are matched by UUID against the requested strings; for current
                    // regions u1, u2, u3 and a request of [u1, u3], only u2 is checked for
                    // removal.
                    if (!newRegions.contains(region.getUuid())) {
                        removingRegions.add(region);
                    }
                }
                
                if (CollectionUtils.isNullOrEmpty(removingRegions)) {
                    return responseDtos;
                }
                
                for (Region region : removingRegions) {
                    OperationCheckResponse response = awsDiscoveryService.canRemove(region);
                    // Only blocked regions produce a DTO, built from the checked item, its
                    // blocking items and the job that owns them.
                    if (!response.isCanProceed()) {
                        responseDtos.add(dtoHelperService.create(response.getCheckedItem(), 
                                response.getBlockingItems(), response.getOwningJob()));
                    }
                }
                
                return responseDtos;
                
            } catch (Throwable t) {
                // Failures here are wrapped first as HypervisorDiscoveryException and then again
                // as AwsDiscoveryException by the outer catch, so callers see a two-level cause
                // chain.
                throw new HypervisorDiscoveryException(t);
            }
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }

    }

    /**
     * Allows the client to roll back the given discovery item
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    @Licensed(property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_AWS, value = true)
    public void rollback(String vid) throws AwsDiscoveryException {

        try {
            // Rollback works on the string vid and refuses items marked preventModification.
            AwsDiscoveryItem di = getDi(vid, true);
            awsDiscoveryService.rollback(di);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Requests a full refresh of all previously created discoveryItems. This method is
     * asynchronous, so the client must monitor the discovery item state during refresh
     * to determine when it is finished.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_DI")
    public void refreshAll() throws AwsDiscoveryException {
        try {
            // The cast is needed because the chained setters return the base request type; the
            // request is marked async and skipOnLockFail before it is handed to the service.
            RefreshAllDiscoveryItemsRequest request = (RefreshAllDiscoveryItemsRequest) new RefreshAllDiscoveryItemsRequest()
                    .setAsync(true)
                    .setSkipOnLockFail(true);
            awsDiscoveryService.refreshAll(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    /**
     * Builds the vid of an AWS discovery item from the numeric id and delegates to the string
     * overload, so both lookups share the same checks.
     */
    private AwsDiscoveryItem getDi(Long id, boolean checkPreventModification) throws AwsDiscoveryException {

        return getDi(InventoryTypeService.toVid(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, id), checkPreventModification);
    }

    /**
     * Every failure inside, including the two AwsDiscoveryExceptions it throws itself, is caught
     * and wrapped again, and public callers wrap once more, so the message of interest sits deeper
     * in the cause chain.
     */
    private AwsDiscoveryItem getDi(String vid, boolean checkPreventModification) throws AwsDiscoveryException {
        try {
            // A vid of any other inventory type is rejected before anything is loaded.
            if (!InventoryUtils.is(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, vid)) {
                throw new AwsDiscoveryException(Lang.get("common.error.invalid.type"));
            }

            AwsDiscoveryItem di = InventoryUtils.getExisting(gr, vid);

            // Callers that modify the item pass true, so they fail for items marked
            // preventModification, while read methods such as getDiscoveryItem pass false.
            if (checkPreventModification && di.getPreventModification()) {
                throw new AwsDiscoveryException(Lang.get("common.prevent.modification"));
            }
            return di;
        } catch (Exception e) {
            throw new AwsDiscoveryException(e);
        }
    }

    /**
     * Shared by create and update: refreshes the given item asynchronously, with ALERT as the
     * preferred error target, and lets a failure to submit the request reach the caller.
     */
    private void refreshAfterChange(AwsDiscoveryItem di) throws AwsDiscoveryServiceException {
        RefreshDiscoveryItemRequest request =
                (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di)
                        .setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
        awsDiscoveryService.refresh(request);
    }

    /**
     * Picks the collector registered for the AWS hypervisor type from the integrations found for
     * InventoryCollector; both DTO conversions in this facade use it.
     */
    private InventoryCollector getAwsInvetoryCollector() {

        return integrationLocatorService.getIntegrations(InventoryCollector.class).get(CommonConstants.HvType.AWS);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long addTransporter(AddAwsTransporterRequest request) throws AwsDiscoveryException {
        try {
            // The pre-shared key is checked against the EC2 instance's host name or IP before
            // anything is written, so a wrong key stops the add early.
            transporterService.assertTransporterOnHost(gr.get(Ec2Instance.class, request.getEc2InstanceId()).getHostNameOrIp(),
                    request.getPreSharedKey());
            // the instance's security groups are read while it is added
            TransporterHost[] th = new TransporterHost[1];
            // The add runs inside a resolver write closure, and discovery below starts only after
            // that closure has returned.
            gr.write((ExecuteClosure) () -> th[0] = awsTransporterService.add(request).getTransporterHost());
            // Discovery of the added host uses the same pre-shared key that was checked before the
            // add.
            transporterService.discoverAdded(th[0], request.getPreSharedKey());
            return th[0].getId();
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void updateTransporter(UpdateAwsTransporterRequest request) throws AwsDiscoveryException {
        try {
            awsTransporterService.update(request);
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public Long deployTransporter(DeployAwsTransporterRequest request) throws AwsDiscoveryException {
        try {
            // Deploy returns a record whose transporter host is then discovered asynchronously, so
            // the id is returned before that work finishes.
            TransporterHost th = awsTransporterService.deploy(request).getTransporterHost();
            // its discovery deploys it
            transporterService.discover((DiscoverTransporterRequest) new DiscoverTransporterRequest().setTransporterHost(th).setAsync(true));
            return th.getId();
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void importOnboardTransporter() throws AwsDiscoveryException {
        try {
            // The import takes a request with no fields set.
            awsTransporterService.importOnboardAwsTransporter(new ImportOnboardAwsTransporterRequest());
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(killFile = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public File downloadTransporterInfoPackage(Long id) throws AwsDiscoveryException {
        try {
            // The numeric id is turned into a transporter vid and loaded as an existing entity
            // before the info package file is built from it.
            return awsTransporterService.getInfoPackage(InventoryUtils.getExisting(gr, InventoryTypeService.toVid(ResourceConstants.TYPE.TRANSPORTER, id)));
        } catch (Throwable t) {
            throw new AwsDiscoveryException(t);
        }
    }
}
