/*
 * Carries generic storage-snapshot requests over to HPE Nimble volumes. Most methods first resolve
 * the local volume by its vid through volumeService, then call storageSnapshotService against that
 * volume's discovery item. doSnapshot records each snapshot it creates that is reported as
 * volatile in a list shared by all callers; a successful destroy empties that list, and a failed
 * destroy marks its entries obsolete. doSnapshot and exportSnapshotToHosts catch every failure,
 * alert it and return a failed response instead of throwing. The mapping methods work only for
 * VMware and gather storages from every registered storage-reader integration.
 */
package com.company.product.hypervisors.nimble.snapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.refresh.HpeNimbleVolumeAndDataStoreMappingOperation;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolatileService;
import com.company.product.hypervisors.nimble.discovery.core.service.HpeNimbleVolumeService;
import com.company.product.hypervisors.nimble.discovery.core.service.StorageSnapshotService;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;
    @Autowired
    private HpeNimbleVolumeService volumeService;
    @Autowired
    private StorageSnapshotService storageSnapshotService;
    @Autowired
    private HpeNimbleVolumeAndDataStoreMappingOperation volumeAndDataStoreOperation;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private HpeNimbleVolatileService volatileService;
    @Autowired
    private VolatileObjectService volatileObjectService;

    // Created snapshots reported as volatile objects that have not been cleaned up yet
    private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * Any failure, including a missing volume or an unsupported action, reaches the outer catch
     * and comes back as a failed response whose reason is the exception message. The list of
     * tracked snapshots lives on a Spring bean, which is a singleton by default, so every access
     * to it locks on the list itself.
     */
    @Override
    public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request) {
        try {
            HpeNimbleVolume volume = getHpeNimbleVolume(request.getStorageVid());
            HpeNimbleDiscoveryItem discoveryItem = volume.getDiscoveryItem();
            DoStorageSnapshotActionRequest.SNAPSHOT_ACTION doSnapshotAction = request.getAction();
            switch (doSnapshotAction) {
                case CREATE:
                    // The snapshot is taken from the volume's array-side id, is named after the
                    // requested snapshot id, and is created online and writable.
                    CreateSnapshotCommand command = new CreateSnapshotCommand(volume.getApiVolumeId(), request.getSnapshotId());
                    command.setOnline(true);
                    command.setWritable(true);
                    command.setDescription(request.getSnapshotDescription());
                    String createdSnapshotId = storageSnapshotService.create(discoveryItem, command);
                    // Only a report that is actually produced gets tracked; an empty Optional
                    // leaves the shared list unchanged.
                    Optional<ReportObjectCreatedRequest> reportSnapshotCreatedRequest = volatileService.reportSnapshotCreatedRequest(discoveryItem, createdSnapshotId, request.getJob());
                    reportSnapshotCreatedRequest.ifPresent(created -> {
                        synchronized (nonRemovedVolatileObjects) {
                            nonRemovedVolatileObjects.add(created);
                        }
                    });
                    // Responds with the id the array returned, which may differ from the id in the
                    // request.
                    return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(createdSnapshotId);
                case DESTROY:
                    try {
                        String givenSnapshotId = request.getSnapshotId();
                        // The array delete runs before the deletion is reported, so a failed
                        // delete is never reported as done and goes to the inner catch.
                        storageSnapshotService.deleteApiSnapshot(discoveryItem, givenSnapshotId);
                        volatileService.reportSnapshotDeletedRequest(discoveryItem, givenSnapshotId);
                        synchronized (nonRemovedVolatileObjects) {
                            // Clears every tracked entry, not only the entry for the snapshot just
                            // destroyed.
                            nonRemovedVolatileObjects.clear();
                        }
                        return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(givenSnapshotId);
                    } catch (Throwable throwable) {
                        synchronized (nonRemovedVolatileObjects) {
                            if (!nonRemovedVolatileObjects.isEmpty()) {
                                try {
                                    MarkObsoleteRequest markRequest = new MarkObsoleteRequest()
                                        .setObjects(new ArrayList<>(nonRemovedVolatileObjects));
                                    volatileObjectService.markObsolete(markRequest);

                                    nonRemovedVolatileObjects.clear();
                                } catch (Throwable t) {
                                    alerter.error(t);
                                }
                            }
                        }
                        return DoStorageSnapshotActionResponse.failed(Utils.getDescription(throwable));
                    }
                default:
                    // Thrown inside the outer try, so the caller receives a failed response rather
                    // than this exception.
                    throw new FeatureNotSupportedException("Not supported action type: " + doSnapshotAction);
            }
        } catch (Throwable throwable) {
            alerter.error(throwable.getMessage());
            return DoStorageSnapshotActionResponse.failed().setReason(throwable.getMessage());
        }
    }

    /**
     * An unknown vid throws ItemNoLongerExistsException with a localized message, which each
     * caller's catch turns into a failed response.
     */
    private HpeNimbleVolume getHpeNimbleVolume(String volumeVid) {
        final Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
        if (!volumeOptional.isPresent()) {
            throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", volumeVid));
        }
        return volumeOptional.get();
    }

    /**
     * Looks the snapshot up on the array through the original volume's discovery item. The
     * snapshot serial number is returned as the volume WWN and the target name as the iSCSI
     * target. The exported volume id is the original volume's API id, not an id for the snapshot.
     */
    @Override
    public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request) {
        try {
            HpeNimbleVolume originalVolume = getHpeNimbleVolume(request.getOriginalStorageVid());
            HpeNimbleDiscoveryItem discoveryItem = originalVolume.getDiscoveryItem();
            String snapshotId = request.getSnapshotId();

            HpeNimbleApiSnapshotDto hpeNimbleSnapshot = storageSnapshotService.getHpeNimbleSnapshot(discoveryItem, snapshotId);
            if (hpeNimbleSnapshot == null) {
                throw new ItemNoLongerExistsException(Lang.get("hpe.nimble.services.snapshot.not.found", snapshotId));
            }
            return ExportStorageSnapshotResponse.succeeded()
                .setVolumeWwn(hpeNimbleSnapshot.getSerialNumber())
                .setTargetIscsi(hpeNimbleSnapshot.getTargetName())
                .setExportedVolumeId(originalVolume.getApiVolumeId());
        } catch (Throwable throwable) {
            alerter.error(throwable.getMessage());
            return ExportStorageSnapshotResponse.failed().setReason(throwable.getMessage());
        }
    }

    /**
     * Throws when the vid is unknown locally. When the volume is known locally but gone from the
     * array, the local record is deleted first and then the method throws, so a later call fails
     * at the first check.
     */
    @Override
    public void refreshStorage(final String volumeVid) throws StorageNotFoundException {
        final Optional<HpeNimbleVolume> volumeOptional = volumeService.getVolumeByVolumeVid(volumeVid);
        if (!volumeOptional.isPresent()) {
            throw new StorageNotFoundException();
        }
        final HpeNimbleVolume volume = volumeOptional.get();
        if (!volumeService.isHpeNimbleVolumeExisted(volume.getDiscoveryItem(), volume.getApiVolumeId())) {
            volumeService.deleteHpeNimbleVolume(volume);
            throw new StorageNotFoundException();
        }
    }

    /**
     * Every stored Nimble volume is matched against only the storages that the reader integrations
     * return for the given discovery item; any non-VMware type throws.
     */
    @Override
    public void scanMappingDevice(DiscoveryItem discoveryItem) {
        TypeInfo typeInfo = getTypeInfo(discoveryItem);
        if (typeInfo.getHvType() == CommonConstants.HvType.VMWARE) {
            final List<HpeNimbleVolume> volumes = volumeService.getAllVolumes();
            final List<Storage> storages = new ArrayList<>();
            integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class)
                .getIntegrations()
                .forEach(storageReader -> storages.addAll(storageReader.getStorageByDi(discoveryItem)));

            volumeAndDataStoreOperation.scanVolumeAndDatastoreMapping(volumes, storages);
            return;
        }
        throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
    }

    /**
     * Both mapping methods get the hypervisor type from here.
     */
    TypeInfo getTypeInfo(DiscoveryItem discoveryItem) {
        return InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
    }

    /**
     * Unlike scanMappingDevice, removal needs only the storages, not the volume list.
     */
    @Override
    public void removeMappingDevice(DiscoveryItem discoveryItem) {
        TypeInfo typeInfo = getTypeInfo(discoveryItem);
        if (typeInfo.getHvType() == CommonConstants.HvType.VMWARE) {
            final List<Storage> storages = new ArrayList<>();
            integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class)
                .getIntegrations()
                .forEach(storageReader -> storages.addAll(storageReader.getStorageByDi(discoveryItem)));

            volumeAndDataStoreOperation.removeDatastoreMapping(storages);
            return;
        }
        throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
    }

    /**
     * For a non-VMware type this method alerts and returns empty, whereas the two mapping methods
     * above throw.
     */
    @Override
    public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long dataStorageId) {
        if (hvType == CommonConstants.HvType.VMWARE) {
            return volumeService.getVolumeByDatastoreId(dataStorageId).map(volume -> (StorageSnapshotVolume) volume);
        }
        alerter.error(new FeatureNotSupportedException("unsupported hypervisor: " + hvType));
        return Optional.empty();
    }
}
