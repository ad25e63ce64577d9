package com.company.product.services.alarmTracking.model;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item (vCenter, host, cluster...) whose platform version the product checks: an
 * unsupported version raises an alarm, a version supported only in compatibility mode a warning.
 * AlarmTrackingService tracks the alarm raised for the item by its tracking key.
 */
public interface UnsupportedVersionTrackingAware extends Identifiable {

    /**
     * Identifies the item's alarm tracking (stable across refreshes).
     */
    String getTrackingKey();

    /**
     * Whether the item's version is not supported.
     */
    boolean isUnsupported();

    /**
     * Whether items under it (hosts of a cluster...) are tracked too.
     */
    boolean hasChildItem();

    /**
     * Whether the item's version is supported only in compatibility mode.
     */
    default boolean isCompatibilitySupported() {
        return false;
    }

    /**
     * The version the compatibility mode supports, shown in the warning.
     */
    default String getCompatibilitySupportedVersion() {
        return null;
    }
}
