/*
 * Names the NetApp inventory types; each constant's value equals its name, and its type uuid is
 * derived from that value.
 */
package com.company.product.hypervisors.netapp.constants;

import com.company.product.services.core.model.HasTypeId;

/**
 * Type names of the NetApp ONTAP integration.
 */
public class NetAppConstants {

    public enum TYPE implements HasTypeId {
        NETAPP_DISCOVERY_ITEM("NETAPP_DISCOVERY_ITEM"),
        NETAPP_VOLUME("NETAPP_VOLUME"),
        NETAPP_LUN("NETAPP_LUN");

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

        @Override
        public Long getTypeUuid() {
            // String.hashCode returns an int, so the uuid stays in the int range and may be
            // negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
