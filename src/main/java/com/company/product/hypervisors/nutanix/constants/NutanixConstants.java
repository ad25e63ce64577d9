package com.company.product.hypervisors.nutanix.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Types and identification weights of Nutanix AHV inventory objects.
 */
public class NutanixConstants {

    /**
     * Inventory and volatile object types of Nutanix AHV; the value string is what is stored.
     */
    public enum TYPE implements HasTypeId {
        NUTANIX_DISCOVERY_ITEM("NUTANIX_DISCOVERY_ITEM"),
        NUTANIX_CLUSTER("NUTANIX_CLUSTER"),
        NUTANIX_HOST("NUTANIX_HOST"),
        NUTANIX_VM("NUTANIX_VM"),
        NUTANIX_SNAPSHOT("NUTANIX_SNAPSHOT"),
        NUTANIX_NIC("NUTANIX_NIC"),
        NUTANIX_DISK("NUTANIX_DISK"),
        NUTANIX_STORAGE_CONTAINER("NUTANIX_STORAGE_CONTAINER"),
        NUTANIX_NETWORK("NUTANIX_NETWORK"),
        NUTANIX_BACKUP_OBJECT_PHY("NUTANIX_BACKUP_OBJECT_PHY");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public String getValue() {
            return value;
        }

        /** Matches on the value string; null when nothing matches. */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        /** The String.hashCode of the value, widened to long: the same on every run. */
        @Override
        public Long getTypeUuid() {
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /** Type names per inventory type class (enum constant names). */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NUTANIX_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.NUTANIX_VM.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.NUTANIX_STORAGE_CONTAINER.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.NUTANIX_NETWORK.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.NUTANIX_DISK.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.NUTANIX_NIC.getTypeName());
}
