package com.company.product.hypervisors.hyperv.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Types and identification weights of Hyper-V inventory objects.
 */
public class HypervConstants {

    /**
     * Inventory and volatile object types of Hyper-V; the value string is what is stored.
     */
    public enum TYPE implements HasTypeId {
        HYPERV_DISCOVERY_ITEM("HYPERV_DISCOVERY_ITEM"),
        HYPERV_CLUSTER("HYPERV_CLUSTER"),
        HYPERV_HOST("HYPERV_HOST"),
        HYPERV_VM("HYPERV_VM"),
        HYPERV_SNAPSHOT("HYPERV_SNAPSHOT"),
        HYPERV_PATH("HYPERV_PATH"),
        HYPERV_NIC("HYPERV_NIC"),
        HYPERV_DISK("HYPERV_DISK"),
        HYPERV_NETWORK("HYPERV_NETWORK"),
        HYPERV_REFERENCE_POINT("HYPERV_REFERENCE_POINT"),
        HYPERV_BACKUP_OBJECT_PHY("HYPERV_BACKUP_OBJECT_PHY");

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
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.HYPERV_DISCOVERY_ITEM.getTypeName());
    public static final Set<String> VMS = CollectionUtils.set(TYPE.HYPERV_VM.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.HYPERV_PATH.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.HYPERV_NETWORK.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.HYPERV_DISK.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.HYPERV_NIC.getTypeName());

    /**
     * Attributes that identify a Hyper-V host across discoveries, with the points a match scores.
     * Without a BIOS GUID the other attributes weigh more.
     */
    public enum HYPERV_HOST_ATTR {
        HW_UUID(100, 100),
        SERVICE_TAG(40, 60),
        HOSTNAME(50, 70),
        VERSION(10, 20);

        private final int weight;
        private final int weightIfHwUuidIsNotAvailable;

        HYPERV_HOST_ATTR(int weight, int weightIfHwUuidIsNotAvailable) {
            this.weight = weight;
            this.weightIfHwUuidIsNotAvailable = weightIfHwUuidIsNotAvailable;
        }

        public int getWeight() {
            return weight;
        }

        public int getWeightIfHwUuidIsNotAvailable() {
            return weightIfHwUuidIsNotAvailable;
        }
    }

    /** Points a candidate host must reach to be taken for the discovered one. */
    public static final int HOST_IDENTITY_MIN_POINTS = HYPERV_HOST_ATTR.HOSTNAME.getWeight();
}
