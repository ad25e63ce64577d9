/*
 * Defines the NAS type identifiers as an enum that gives each type a name and a numeric id. It
 * also builds one-element name sets for discovery items and file shares.
 */
package com.company.product.hypervisors.nas.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Type names of the NAS file share integration.
 */
public class NasConstants {

    public enum TYPE implements HasTypeId {
        NAS_DISCOVERY_ITEM("NAS_DISCOVERY_ITEM"),
        NAS_GROUP("NAS_GROUP"),
        FILE_SHARE("FILE_SHARE"),
        NAS_BACKUP_OBJECT_PHY("NAS_BACKUP_OBJECT_PHY");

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
            // The id is the string hash of the value widened to long, so it stays within int range
            // and is the same on every run.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.NAS_DISCOVERY_ITEM.getTypeName());

    public static final Set<String> FILE_SHARES = CollectionUtils.set(TYPE.FILE_SHARE.getTypeName());
}
