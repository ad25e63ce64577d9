/*
 * Deletes volatile HPE Nimble volumes and snapshots on the array when the volatile-object service
 * asks for their removal. remove maps the object's type id to an inventory type and sends it to
 * the matching branch. Each branch reads the discovery item from the object's parent id, deletes
 * the object on the array through that item and then reports the deletion. Any failure leaves
 * remove as a VolatileObjectServiceException that keeps only the message.
 */
package com.company.product.hypervisors.nimble.volatiles.integration;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleDiscoveryItemService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.hypervisors.nimble.inventory.facade.type.HpeNimbleInventoryTypeProvider;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.VolatileObjectServiceIntegration;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration {

    @Autowired
    private HpeNimbleDiscoveryItemService discoveryItemService;
    @Autowired
    private HpeNimbleVolumeService volumeService;
    @Autowired
    private StorageSnapshotService storageSnapshotService;
    @Autowired
    private HpeNimbleVolatileService volatileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException {
        try {
            VolatileObject volatileObject = request.getVolatileObject();
            HpeNimbleInventoryTypeProvider.TYPE objectType = getHpeNimbleVolatileObjectType(volatileObject);

            // Types other than volume and snapshot go to the default branch, which throws a
            // localized not-supported error.
            switch (objectType) {
                case HPE_NIMBLE_VOLUME:
                    removeVolumeVolatileObject(volatileObject);
                    break;
                case HPE_NIMBLE_SNAPSHOT:
                    removeSnapshotVolatileObject(volatileObject);
                    break;
                default:
                    final String errorMsg = Lang.get("hpe.nimble.services.volatile.type.not.supported", volatileObject.getObjectTypeId());
                    throw new VolatileObjectServiceException(errorMsg);
            }
        } catch (Throwable throwable) {
            throw new VolatileObjectServiceException(throwable.getMessage());

        }
    }

    /**
     * The parent id must parse as a Long, or NumberFormatException ends up wrapped by remove. A
     * missing discovery item is only alerted, so remove then returns normally without deleting
     * anything.
     */
    private void removeSnapshotVolatileObject(VolatileObject volatileObject) {
        String apiSnapshotId = volatileObject.getObjectId();
        Long discoveryItemId = Long.valueOf(volatileObject.getParentId());
        Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = discoveryItemService.getById(discoveryItemId);
        if (discoveryItemOptional.isPresent()) {
            final HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
            // The array delete runs first, so a failed delete is never reported as done.
            storageSnapshotService.deleteApiSnapshot(discoveryItem, apiSnapshotId);
            volatileService.reportSnapshotDeletedRequest(discoveryItem, apiSnapshotId);
        } else {
            final String errorMessage = Lang.get("hpe.nimble.services.volatile.no.parent.for.snapshot.object",
                Lang.get(HpeNimbleDiscoveryItem.TYPE.UNKNOWN.getName()), discoveryItemId, apiSnapshotId);
            alerter.error(errorMessage);
        }
    }

    /**
     * Follows the same steps as the snapshot branch, using the volume service for the array
     * delete.
     */
    private void removeVolumeVolatileObject(VolatileObject volatileObject) {
        String apiVolumeId = volatileObject.getObjectId();
        Long discoveryItemId = Long.valueOf(volatileObject.getParentId());
        Optional<HpeNimbleDiscoveryItem> discoveryItemOptional = discoveryItemService.getById(discoveryItemId);
        if (discoveryItemOptional.isPresent()) {
            final HpeNimbleDiscoveryItem discoveryItem = discoveryItemOptional.get();
            volumeService.deleteApiVolume(discoveryItem, apiVolumeId);
            volatileService.reportVolumeDeletedRequest(discoveryItem, apiVolumeId);
        } else {
            final String errorMessage = Lang.get("hpe.nimble.services.volatile.no.parent.for.volume.object",
                Lang.get(HpeNimbleDiscoveryItem.TYPE.UNKNOWN.getName()), discoveryItemId, apiVolumeId);
            alerter.error(errorMessage);
        }
    }

    /**
     * valueOf needs the exact constant name, for example "HPE_NIMBLE_SNAPSHOT"; a null, wrongly
     * cased or unknown id throws and is reported as not supported.
     */
    private HpeNimbleInventoryTypeProvider.TYPE getHpeNimbleVolatileObjectType(VolatileObject volatileObject) throws VolatileObjectServiceException {
        try {
            return HpeNimbleInventoryTypeProvider.TYPE.valueOf(volatileObject.getObjectTypeId());
        } catch (Throwable throwable) {
            final String errorMsg = Lang.get("hpe.nimble.services.volatile.type.not.supported", volatileObject.getObjectTypeId());
            throw new VolatileObjectServiceException(errorMsg);
        }
    }

    /**
     * Returns false for every pair of arguments.
     */
    @Override
    public boolean isParentOf(Identifiable parent, VolatileObject vo) {
        return false;
    }
}
