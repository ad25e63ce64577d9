package com.company.product.services.storagesnapshot.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.exception.StorageNotFoundException;
import com.company.product.services.storagesnapshot.exception.StorageServiceException;

import java.util.Optional;

/**
 * A storage array that can snapshot the volumes behind hypervisor datastores (one bean per array
 * kind, found by the storage snapshot device type): create/remove snapshots, export a snapshot to
 * hosts, and keep the mapping between array volumes and hypervisor storages.
 */
public interface StorageSnapshotDeviceServiceIntegration {

    DoStorageSnapshotActionResponse doSnapshot(DoStorageSnapshotActionRequest request);

    ExportStorageSnapshotResponse exportSnapshotToHosts(ExportStorageSnapshotRequest request);

    /**
     * Re-reads one array volume (by vid).
     */
    void refreshStorage(String storageVid) throws StorageNotFoundException, StorageServiceException;

    /**
     * Maps the array's volumes to the storages of the hypervisor discovery item.
     */
    void scanMappingDevice(DiscoveryItem discoveryItem);

    /**
     * Drops the mappings to the storages of the hypervisor discovery item.
     */
    void removeMappingDevice(DiscoveryItem discoveryItem);

    Optional<StorageSnapshotVolume> getMappingByHypervisorStorageId(CommonConstants.HvType hvType, Long dataStorageId);
}
