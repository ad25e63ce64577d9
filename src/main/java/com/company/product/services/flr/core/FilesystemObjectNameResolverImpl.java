package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

/**
 * Answers name and uuid lookups from maps supplied by the caller. The maps are kept as given, and
 * every lookup returns null when its key is absent.
 */
public class FilesystemObjectNameResolverImpl implements FilesystemObjectNameResolver {
    private final Map<String, String> partitionNames;
    private final Map<String, String> diskPartNameToPartUuid;
    private final Map<String, String> diskNames;
    private final Map<String, String> diskNameToUuid;
    private final Map<String, String> mountPathToDiskPartName;
    private final Map<String, String> volumePathToDiskPartName;
    private final Map<String, String> volumePathToPatchedVolumePath;
    private final Map<String, String> deviceToDiskPartName;

    public FilesystemObjectNameResolverImpl(Map<String, String> partitionNames,
                                            Map<String, String> diskNames,
                                            Map<String, String> diskPartNameToPartUuid,
                                            Map<String, String> mountPathToDiskPartName,
                                            Map<String, String> volumePathToDiskPartName,
                                            Map<String, String> volumePathToPatchedVolumePath,
                                            Map<String, String> deviceToDiskPartName) {
        this.partitionNames = partitionNames;
        this.diskNames = diskNames;
        this.diskPartNameToPartUuid = diskPartNameToPartUuid;
        this.mountPathToDiskPartName = mountPathToDiskPartName;
        this.volumePathToDiskPartName = volumePathToDiskPartName;
        this.volumePathToPatchedVolumePath = volumePathToPatchedVolumePath;
        this.deviceToDiskPartName = deviceToDiskPartName;
        // The reverse map is built once here, so disk names added to diskNames later are never
        // found by diskFromName.
        diskNameToUuid = CollectionUtils.invert(diskNames);
    }

    @Override
    public String partitionToName(String uuid) {
        return partitionNames.get(uuid);
    }

    @Override
    public String partitionFromName(String diskName, String partitionName) {
        // The key is plain concatenation with no separator, so "disk1" + "p2" and "disk1p" + "2"
        // both look up "disk1p2". Keys in diskPartNameToPartUuid must be built the same way.
        return diskPartNameToPartUuid.get(diskName + partitionName);
    }

    @Override
    public String diskToName(String uuid) {
        return diskNames.get(uuid);
    }

    @Override
    public String diskFromName(String name) {
        return diskNameToUuid.get(name);
    }

    @Override
    public String diskToPath(final String mountPath) {
        // This resolver cannot map a mount path to a disk; the call always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Return the disk-partition name according to the given volume-path
     *
     * @param volumePath The volume-path
     * @return the disk-partition name
     */
    public String getDiskPartNameByVolumePath(String volumePath) {
        return volumePathToDiskPartName.get(volumePath);
    }

    /**
     * Return the disk-partition name according to the given mount path
     *
     * @param mountPath The mount path
     * @return the disk-partition name
     */
    public String getDiskPartNameByMountPath(String mountPath) {
        return mountPathToDiskPartName.get(mountPath);
    }

    /**
     * Return the disk-partition name according to the given device path
     *
     * @param devicePath The device path
     * @return the disk-partition name
     */
    public String getDiskPartNameByDevicePath(String devicePath) {
        return deviceToDiskPartName.get(devicePath);
    }

    /**
     * Return the patched volume path according to the given volume path
     *
     * @param volumePath The volume path
     * @return the patched volume path
     */
    public String getPatchedVolumePathByVolumePath(String volumePath) {
        return volumePathToPatchedVolumePath.get(volumePath);
    }

    /**
     * keySet is a live view of the map, so removing from it also removes entries from
     * partitionNames.
     */
    public Set<String> getPartitionNameUuids() {
        return partitionNames.keySet();
    }

    public Set<String> getDiskNameUuids() {
        return diskNames.keySet();
    }

}
