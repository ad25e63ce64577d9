/*
 * Handles storage-snapshot work on HPE 3PAR volumes for the generic storage-snapshot framework:
 * creating and destroying array snapshots, exporting a snapshot to the hosts that see the original
 * volume, checking that a volume still exists, and managing the volume-to-VMware-datastore
 * mapping. Each created snapshot is reported to the volatile object service, and the report is
 * kept in an in-memory list shared by all calls on this singleton. A successful destroy reports
 * removal and drops the entry; a failed destroy marks the entry obsolete instead. Most failures
 * are alerted and returned as failed responses or empty results rather than thrown.
 */
package com.company.product.hypervisors.hpe3par.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.exception.Hpe3ParServiceException;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParStorageSnapshotService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParVolumeService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.mapping.Hpe3ParVolumeVmwareDatastoreMappingService;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.Utils;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("Duplicates")
@Service
public class Hpe3ParStorageSnapshotDeviceServiceIntegration implements StorageSnapshotDeviceServiceIntegration {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    private Hpe3ParStorageSnapshotService hpe3ParStorageSnapshotService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private Hpe3ParVolumeService hpe3ParVolumeService;
    @Autowired
    private Hpe3ParVolumeVmwareDatastoreMappingService hpe3ParVolumeVmwareDatastoreMappingService;

    /**
     * Kept on the service instance, so it spans calls. It holds every created snapshot not yet
     * removed. The entry of a snapshot is removed after its successful destroy or successful markObsolete.
     */
    private final List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * Resolves the volume from the request's storage vid, then creates or destroys a snapshot of
     * it on the volume's array. Any throwable that escapes the switch, including a failed lookup
     * or a cast error when the vid is not an HPE 3PAR volume, ends in the outer catch as a failed
     * response.
     */
    @Override
    public DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request) {
        try {
            String storageVid = request.getStorageVid();
            final Hpe3ParVolume volume = (Hpe3ParVolume) InventoryUtils.getExisting(gr, storageVid);
            final Hpe3ParDiscoveryItem discoveryItem = volume.getDiscoveryItem();
            final String volumeName = volume.getVolumeName();
            String snapshotId = request.getSnapshotId();
            // Only CREATE and DESTROY have cases; any other action skips the switch and is
            // answered as succeeded with the request's snapshot id.
            switch (request.getAction()) {
                case CREATE:
                    // perform create request
                    snapshotId = hpe3ParStorageSnapshotService.createSnapshot(discoveryItem, volumeName, snapshotId, request.getSnapshotDescription());

                    // abort in case of non-success
                    if (snapshotId == null)
                        return DoStorageSnapshotActionResponse.failed();
                    // create volatile object
                    ReportObjectCreatedRequest reportObjectCreatedRequest = createSnapshotVolatileObject(discoveryItem, snapshotId, request.getJob());
                    // A null value means the volatile-object report failed and was alerted. The
                    // snapshot still counts as created but is not tracked, so a later failed
                    // destroy finds nothing to mark obsolete.
                    if (reportObjectCreatedRequest != null) {
                        // The list lives on the shared service instance, so every read and write
                        // holds its monitor against concurrent calls.
                        synchronized (nonRemovedVolatileObjects) {
                            nonRemovedVolatileObjects.add(reportObjectCreatedRequest);
                        }
                    }
                    break;
                case DESTROY:
                    try {
                        // perform destroy request
                        hpe3ParStorageSnapshotService.removeSnapshot(discoveryItem, snapshotId);
                        // operation succeeded - mark volatile object as reported removed to avoid later reporting as obsolete.
                        reportSnapshotVolatileObjectRemoval(discoveryItem, snapshotId);
                        // This removes only the pending entry of this snapshot.
                        takeTracked(snapshotId);
                    } catch (Throwable t) {
                        // If the destroy fails, this tracked snapshot is marked obsolete. Its entry
                        // is put back when marking fails, so a failed mark keeps it for a
                        // later destroy.
                        List<ReportObjectCreatedRequest> failedObjects = takeTracked(snapshotId);
                        // The list is empty when the snapshot was never tracked (its creation
                        // report failed) or its entry was already taken, and then only the failure
                        // is returned.
                        if (!failedObjects.isEmpty()) {
                            try {
                                // mark snapshot objects as obsolete
                                MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(failedObjects);
                                volatileObjectService.markObsolete(markRequest);
                            } catch (Throwable t1) {
                                // The first failure is alerted and the taken entries are put back,
                                // so the list still holds them for a later destroy or mark.
                                alerter.error(t1);
                                synchronized (nonRemovedVolatileObjects) {
                                    nonRemovedVolatileObjects.addAll(failedObjects);
                                }
                            }
                        }
                        // The reason comes from the destroy failure t, not from any marking
                        // failure.
                        return DoStorageSnapshotActionResponse.failed(Utils.getDescription(t));
                    }
                    break;
            }
            // For CREATE the id is the one the array returned; for DESTROY it is the request's id
            // unchanged.
            return DoStorageSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
        } catch (Throwable e) {
            return DoStorageSnapshotActionResponse.failed().setReason(e.getMessage());
        }
    }

    /**
     * Exports the snapshot to every host the original volume is exported to and returns the WWN
     * the array reports for the exported snapshot. A null vLun or a negative LUN on any host
     * returns failure at once, even if earlier hosts succeeded. A throwable from a single host's
     * export is alerted and the loop moves on. Example: host A yields LUN 1 with WWN X and host B
     * throws, so B is alerted and the result is success with X. With no exported hosts, or when
     * every host throws, the WWN stays null and the call fails.
     */
    @Override
    public ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request) {
        try {
            String storageVid = request.getOriginalStorageVid();
            String snapshotId = request.getSnapshotId();

            Hpe3ParVolume volume = (Hpe3ParVolume) InventoryUtils.get(gr, storageVid);
            if (volume == null) return ExportStorageSnapshotResponse.failed();

            // access hosts the volume is currently exported to
            Map<String, Set<Integer>> exportedVirtualLunMap = hpe3ParVolumeService.getExportedHosts(volume.getDiscoveryItem(), volume.getVolumeName());

            // perform volume export for each host
            String exportedWwn = null;
            for (Map.Entry<String, Set<Integer>> entry : exportedVirtualLunMap.entrySet()) {
                try {
                    String exportedHost = entry.getKey();
                    VLUN.Properties vLun = hpe3ParVolumeService.exportVolumeToHost(volume.getDiscoveryItem(), snapshotId, exportedHost);
                    if (vLun != null && vLun.lun >= 0) {
                        // When several hosts succeed, the WWN of the last one in map iteration
                        // order is kept.
                        exportedWwn = vLun.volumeWWN;
                    } else {
                        return ExportStorageSnapshotResponse.failed();
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // verify volume export was performed
            if (exportedWwn == null)
                return ExportStorageSnapshotResponse.failed();

            return ExportStorageSnapshotResponse.succeeded().setVolumeWwn(exportedWwn);
        } catch (Hpe3ParServiceException e) {
            alerter.error(e);
            return ExportStorageSnapshotResponse.failed(ExceptionUtils.getRootCause(e).getMessage());
        }
    }

    /**
     * Confirms the stored volume still exists on the array. If the array no longer has it, the
     * database row is removed and StorageNotFoundException is thrown. Whether that removal commits
     * when the exception leaves this transactional method depends on the transaction's rollback
     * rule for that exception type.
     */
    @Override
    @Transactional
    public void refreshStorage(String storageId) throws StorageNotFoundException, StorageServiceException {
        try {
            Hpe3ParVolume volume = (Hpe3ParVolume) InventoryUtils.get(gr, storageId);
            if (volume == null) throw new StorageNotFoundException();

            // The reattached instance replaces the local one, so the name lookup and the later
            // remove both use the entity returned by the resolver.
            volume = gr.reattach(volume); // re-attach volume

            // get volume by name (also for verifying existence)
            Volume.Properties volumeInfo = hpe3ParVolumeService.getVolume(volume.getDiscoveryItem(), volume.getVolumeName());
            if (volumeInfo == null) {
                // delete volume from DB
                gr.remove(volume);
                throw new StorageNotFoundException();
            }
        } catch (Hpe3ParServiceException e) {
            alerter.error(e);
            // Array errors are alerted and wrapped. StorageNotFoundException is not caught here,
            // so it reaches the caller unwrapped.
            throw new StorageServiceException(e);
        }
    }

    /**
     * Only VMware discovery items are supported. Any other hypervisor type, a failed type lookup
     * or a mapping error is caught and alerted, so the caller never sees an exception.
     */
    @Override
    public void scanMappingDevice(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            switch (typeInfo.getHvType()) {
                case VMWARE:
                    hpe3ParVolumeVmwareDatastoreMappingService.scanVolumeAndVmwareDatastoreMapping((VmwareDiscoveryItem) discoveryItem);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Mirrors scanMappingDevice: VMware items get their datastore mapping removed, and every
     * failure, including an unsupported type, is only alerted.
     */
    @Override
    public void removeMappingDevice(DiscoveryItem discoveryItem) {
        try {
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(discoveryItem);
            switch (typeInfo.getHvType()) {
                case VMWARE:
                    hpe3ParVolumeVmwareDatastoreMappingService.removeVmwareDatastoreMapping((VmwareDiscoveryItem) discoveryItem);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported hypervisor: " + typeInfo.getHvType());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns the HPE 3PAR volume mapped to a VMware datastore id. The Optional is empty when no
     * volume is mapped, when the hypervisor type is not VMware, or when any error occurs, and
     * errors are alerted.
     */
    @Override
    public Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long id) {
        try {
            switch (hvType) {
                case VMWARE:
                    Hpe3ParVolume hpe3ParStorageVolume = hpe3ParVolumeVmwareDatastoreMappingService.getHpe3ParStorageVolume(id);
                    return Optional.ofNullable(hpe3ParStorageVolume);
                default:
                    throw new FeatureNotSupportedException("unsupported hypervisor: " + hvType);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return Optional.empty();
    }

    /**
     * Create a new volatile object of snapshot creation by the vendor and return request.
     */
    private ReportObjectCreatedRequest createSnapshotVolatileObject(Hpe3ParDiscoveryItem discoveryItem, String snapshotId, Job job) {
        try {
            // The snapshot id serves as both object identifier and name, and takeTracked matches
            // entries on that identifier. The parent, type and identifier fields match those sent
            // by reportSnapshotVolatileObjectRemoval, so both requests refer to the same object.
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.HPE3PAR)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(Hpe3ParConstants.TYPE.HPE3PAR_VIRTUAL_VOLUME)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setJob(job)
                    .setObsoleteImmediately(false);
            // The request is returned only after the service accepted it. A
            // VolatileObjectServiceException is alerted and yields null, and any other exception
            // goes to doSnapshot's outer catch.
            volatileObjectService.create(createRequest);
            return createRequest;
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * Report by-name removal of volatile object of {@link Hpe3ParConstants#TYPE#HPE3PAR_VIRTUAL_VOLUME} type.
     * This object was related to snapshot creation by the vendor.
     */
    private void reportSnapshotVolatileObjectRemoval(Hpe3ParDiscoveryItem discoveryItem, String snapshotId) {
        try {
            // The parent type, parent identifier, object type and object identifier are the same
            // as in createSnapshotVolatileObject, so this report refers to the object created
            // there.
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.HPE3PAR)
                    .setIntegrationObjectType(NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(Hpe3ParConstants.TYPE.HPE3PAR_VIRTUAL_VOLUME)
                    .setObjectIdentifier(snapshotId);
            // A failure is only alerted. The destroy still counts as succeeded, and the tracked
            // entry of the snapshot is still removed.
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Removes every tracked entry whose object identifier equals snapshotId and returns the
     * removed entries. More than one entry can match if the same id was created twice. The list is
     * empty when nothing matches.
     */
    private List<ReportObjectCreatedRequest> takeTracked(String snapshotId) {
        List<ReportObjectCreatedRequest> taken = new ArrayList<>();
        synchronized (nonRemovedVolatileObjects) {
            // ArrayList.add always returns true, so the predicate reduces to the id test while it
            // also collects each removed entry. Objects.equals lets a null snapshotId match only
            // entries whose identifier is null.
            nonRemovedVolatileObjects.removeIf(r -> Objects.equals(snapshotId, r.getObjectIdentifier()) && taken.add(r));
        }
        return taken;
    }

}
