package com.company.product.hypervisors.backblaze.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Constants of the Backblaze B2 integration: its inventory types and the type set per type class.
 */
public class BackblazeConstants {

    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.BACKBLAZE_DISCOVERY_ITEM.getTypeName()
    );

    public enum TYPE implements HasTypeId {
        BACKBLAZE_DISCOVERY_ITEM("BACKBLAZE_DISCOVERY_ITEM"),
        BACKBLAZE_BUCKET("BACKBLAZE_BUCKET");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Matches on the value string; null when nothing matches, null included.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The String.hashCode of the value, widened to long: the same on every run.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
