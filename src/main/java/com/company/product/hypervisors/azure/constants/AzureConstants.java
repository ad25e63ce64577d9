/*
 * Gathers the Azure table names, a localized configuration link and the TYPE enum for Azure object
 * kinds. TYPE ties a string value to each constant. Its lookups convert between that value, the
 * enum constant, a type id and the model class. DISCOVERY_ITEMS holds the type name of the
 * discovery-item kind.
 */
package com.company.product.hypervisors.azure.constants;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class AzureConstants {
    public static final String TABLE_DISCOVERY_ITEM = "azure_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "azure_DiscoveryItemsStateInfo";

    //AzureBlobStorage
    public static final String TABLE_AZURE_BLOB_CONTAINER = "azure_BlobContainer";

    /**
     * Lang.get runs once, when the class is initialized, and the stored string is fixed from then
     * on.
     */
    public static final String LINK_CONFIGURATION = Lang.get("azure.link.configure");

    /**
     * Uses getTypeName, which returns name(), not the stored value; the two read the same for both
     * constants.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
            TYPE.AZURE_DISCOVERY_ITEM.getTypeName()
    );

    public enum TYPE implements HasTypeId {
        AZURE_DISCOVERY_ITEM("AZURE_DISCOVERY_ITEM"),
        AZURE_BLOB_CONTAINER("AZURE_BLOB_CONTAINER");

        private String value;

        private TYPE(String value) { this.value = value; }

        @Override
        public String toString() { return value; }

        public String getValue() { return value; }

        /**
         * Overloads Object.equals rather than overriding it. It compares the stored value with a
         * plain string, and a null argument yields false.
         */
        public boolean equals(String val) { return value.equals(val); }

        /**
         * Scans every constant in turn. It returns null when no value matches, and also for null
         * input.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) return val;
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The value's String.hashCode widened to long, so the id is the same on every run and
            // can be negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        /**
         * Only AzureBlobContainer instances map to a type; any other object, including null,
         * throws.
         */
        public static TYPE getByClass(Object o) {
            if (o instanceof AzureBlobContainer) return AZURE_BLOB_CONTAINER;
            throw new FeatureNotSupportedException();
        }

        /**
         * AZURE_DISCOVERY_ITEM yields null rather than a class, so callers must handle a null
         * result. A null type throws NullPointerException at the switch.
         */
        public static Class getClassByType(TYPE type) {
            switch (type) {
                case AZURE_DISCOVERY_ITEM:
                    return null;
                case AZURE_BLOB_CONTAINER:
                    return AzureBlobContainer.class;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }
}
