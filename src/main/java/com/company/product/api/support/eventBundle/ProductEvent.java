package com.company.product.api.support.eventBundle;

/**
 * Something that happened in the product and is reported to the maker in an event bundle.
 */
public interface ProductEvent {

    /**
     * What happened (e.g. "LICENSE_INSTALLED").
     */
    String getEventType();

    /**
     * When it happened (millis).
     */
    long getTimestamp();
}
