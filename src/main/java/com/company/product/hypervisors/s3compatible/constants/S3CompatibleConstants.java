package com.company.product.hypervisors.s3compatible.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

/**
 * Constants of the S3-compatible storage integration: its inventory types and the type set per type class.
 */
public class S3CompatibleConstants {

    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeName()
    );

    public enum TYPE implements HasTypeId {
        S3_COMPATIBLE_DISCOVERY_ITEM("S3_COMPATIBLE_DISCOVERY_ITEM"),
        S3_COMPATIBLE_REGION("S3_COMPATIBLE_REGION"),
        S3_COMPATIBLE_BUCKET("S3_COMPATIBLE_BUCKET");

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

    /**
     * Providers recognized by the domain of their endpoint. Synology C2 pins its certificate
     * together with the endpoint's address.
     */
    public enum DOMAIN_S3_COMPATIBLE {
        SYNOLOGYC2("synologyc2.net");

        private final String value;

        DOMAIN_S3_COMPATIBLE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
