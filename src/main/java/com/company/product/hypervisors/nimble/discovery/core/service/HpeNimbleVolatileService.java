/*
 * Reports storage volumes and snapshots to the volatile object service as created or removed
 * objects, each filed under the discovery item that found it. All four methods build a request
 * with the same hypervisor type, the generic integration object type and the discovery item as
 * parent. They differ only in object type (volume or snapshot), in identifier and name, and in
 * whether a job is attached. A VolatileObjectServiceException from the service goes to the
 * discovery alerter instead of propagating. The create methods return the request they sent, or
 * empty when the service rejected it.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class HpeNimbleVolatileService {

    /**
     * Receives every create and removal report; its checked exception is the only failure this
     * class handles.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Discovery-scoped alerter chosen by qualifier; every caught service failure is passed to it
     * as an error.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    /**
     * Uses the same parent fields as reportVolumeCreatedRequest, with the volume's array-side id
     * as the object identifier. The return type is void and failures are only alerted, so the
     * caller cannot tell whether the removal was recorded.
     */
    public void reportVolumeDeletedRequest(final HpeNimbleDiscoveryItem discoveryItem, final String apiVolumeId) {
        try {
            // The request is built inside the try, but a null discovery item or id throws
            // NullPointerException, which this catch does not handle.
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                    .setObjectIdentifier(apiVolumeId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * The identifier is the volume's API volume id, matching what reportVolumeDeletedRequest later
     * receives, while the object name is the volume's display name.
     */
    public Optional<ReportObjectCreatedRequest> reportVolumeCreatedRequest(HpeNimbleDiscoveryItem discoveryItem, HpeNimbleVolume volume) {
        // Built before the try, so a null argument fails with an exception rather than an alert.
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_VOLUME)
                .setObjectIdentifier(volume.getApiVolumeId())
                .setObjectName(volume.getName())
                .setObsoleteImmediately(false);
        try {
            volatileObjectService.create(createRequest);
            // Returns the same request object that was sent, so the caller keeps the exact
            // identifiers that were reported.
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
            return Optional.empty();
        }
    }

    /**
     * Mirrors the volume removal, with the snapshot object type and the snapshot id as identifier.
     */
    public void reportSnapshotDeletedRequest(HpeNimbleDiscoveryItem discoveryItem, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Unlike the volume variant, this uses the snapshot id as both identifier and name and
     * attaches the job to the request.
     */
    public Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest(final HpeNimbleDiscoveryItem discoveryItem, final String snapshotId, final Job job) {
        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                .setHvType(CommonConstants.HvType.HPE_NIMBLE)
                .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                .setParentType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_DISCOVERY_ITEM)
                .setParentIdentifier(discoveryItem.getId().toString())
                .setObjectType(HpeNimbleInventoryTypeProvider.TYPE.HPE_NIMBLE_SNAPSHOT)
                .setObjectIdentifier(snapshotId)
                .setObjectName(snapshotId)
                .setJob(job)
                .setObsoleteImmediately(false);
        try {
            volatileObjectService.create(createRequest);
            return Optional.of(createRequest);
        } catch (VolatileObjectServiceException e) {
            // Empty tells the caller that the report failed; the error has already been alerted.
            alerter.error(e);
            return Optional.empty();
        }
    }
}
