package com.company.product.hypervisors.physical.constants;

import com.company.product.services.core.model.HasTypeId;

/**
 * Types and constants of physical machines.
 */
public class PhysicalConstants {

    /**
     * Inventory types of physical machines; the value string is what is stored.
     */
    public enum TYPE implements HasTypeId {
        PHYSICAL_DISCOVERY_ITEM("PHYSICAL_DISCOVERY_ITEM"),
        PM("PM"),
        PM_GROUP("PM_GROUP"),
        PM_DISK("PM_DISK"),
        PM_VOLUME("PM_VOLUME"),
        PM_NIC("PM_NIC");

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

    /**
     * Licensed kind of a physical machine.
     */
    public enum PM_TYPE {
        PM_SERVER,
        PM_WORKSTATION
    }

    /**
     * How a bare-metal recovery operation (ISO download, bootable media, recovery) ended.
     */
    public enum OPERATION_STATUS {
        COMPLETED,
        FAILED,
        STOPPED
    }
}
