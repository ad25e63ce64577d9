package com.company.product.services.alarmTracking.model;

/**
 * An item (typically a VM) whose protection depends on the versions of the items above it: the
 * first and second items checked for an unsupported version before the item is protected (for
 * example its cluster, then its host). Either may be null.
 */
public interface UnsupportedChildVersionTrackingAware {

    UnsupportedVersionTrackingAware getFirstItemCheck();

    UnsupportedVersionTrackingAware getSecondItemCheck();
}
