/*
 * Carries the result of a disk collection: a flag for whether per-VM disks are supported, plus a
 * list of DiskInfo entries. Each entry describes one disk by its id, name, size, storage container
 * and three boolean flags. A DiskInfo is filled by chaining its setters, since each one returns
 * the same instance, and the finished list is then handed to the outer constructor.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;

import java.util.List;

public class CollectDisksResponse {

    private boolean vmDisksSupported;
    /**
     * Stored as passed, with no copy or null check, so getDiskList returns the caller's own list
     * and may return null.
     */
    private List<DiskInfo> diskList;

    public CollectDisksResponse(boolean vmDisksSupported, List<DiskInfo> diskList) {
        this.vmDisksSupported = vmDisksSupported;
        this.diskList = diskList;
    }

    public boolean isVmDisksSupported() {
        return vmDisksSupported;
    }

    public List<DiskInfo> getDiskList() {
        return diskList;
    }

    /**
     * Fields start at Java defaults, with the booleans false and the object fields null, so a
     * DiskInfo built without setValid(true) reports itself as invalid.
     */
    public static class DiskInfo {
        private String uuid;
        private String name;
        /**
         * Boxed, so an unknown size can stay null, and toString then prints sizeKb=null.
         */
        private Long sizeKb;
        private StorageContainer storageContainer;
        private boolean shared;
        private boolean onVolumeGroup;
        private boolean valid;

        public boolean isValid() {
            return valid;
        }

        public DiskInfo setValid(boolean valid) {
            this.valid = valid;
            return this;
        }

        public String getUuid() {
            return uuid;
        }

        public DiskInfo setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Long getSizeKb() {
            return sizeKb;
        }

        public DiskInfo setSizeKb(Long sizeKb) {
            this.sizeKb = sizeKb;
            return this;
        }

        public String getName() {
            return name;
        }

        public DiskInfo setName(String name) {
            this.name = name;
            return this;
        }

        public boolean isShared() {
            return shared;
        }

        public DiskInfo setShared(boolean shared) {
            this.shared = shared;
            return this;
        }

        public boolean isOnVolumeGroup() {
            return onVolumeGroup;
        }

        public DiskInfo setOnVolumeGroup(boolean onVolumeGroup) {
            this.onVolumeGroup = onVolumeGroup;
            return this;
        }

        public StorageContainer getStorageContainer() {
            return storageContainer;
        }

        public DiskInfo setStorageContainer(StorageContainer storageContainer) {
            this.storageContainer = storageContainer;
            return this;
        }

        /**
         * Puts each field on its own line, and storageContainer is printed through its own
         * toString.
         */
        @Override
        public String toString() {
            return "DiskInfo{\n" +
                    "uuid='" + uuid + '\'' + ",\n" +
                    " name='" + name + '\'' + ",\n" +
                    " sizeKb=" + sizeKb + ",\n" +
                    " storageContainer=" + storageContainer + ",\n" +
                    " shared=" + shared + ",\n" +
                    " onVolumeGroup=" + onVolumeGroup + ",\n" +
                    " valid=" + valid + "}";
        }
    }

    /**
     * The list prints through List.toString, which calls DiskInfo.toString on each element, so the
     * output nests one block per disk.
     */
    @Override
    public String toString() {
        return "CollectDisksResponse{\n" +
                "vmDisksSupported=" + vmDisksSupported + ",\n" +
                " diskList=" + diskList + "}";
    }
}
