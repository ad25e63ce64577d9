/*
 * Defines the HPE 3PAR inventory types, each with an id derived from its string value, and the set
 * of type names that count as discovery items.
 */
package com.company.product.hypervisors.hpe3par.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Type names of the HPE 3PAR (and Primera/Alletra 9000) integration.
 */
public class Hpe3ParConstants {

    public enum TYPE implements HasTypeId {
        HPE3PAR_DISCOVERY_ITEM("HPE3PAR_DISCOVERY_ITEM"),
        HPE3PAR_HOST("HPE3PAR_HOST"),
        HPE3PAR_VIRTUAL_VOLUME("HPE3PAR_VIRTUAL_VOLUME");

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
            // The uuid is the String hash of the value, widened to long, so it always fits in int
            // range and is the same on every run.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * Holds the enum name, which here is the same text as the value.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.HPE3PAR_DISCOVERY_ITEM.getTypeName());
}
