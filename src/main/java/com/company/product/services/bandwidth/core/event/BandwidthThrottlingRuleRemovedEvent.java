/*
 * Wraps the throttling rule that was removed in a silent, transient event. The constructor stores
 * the rule and the getter hands it to listeners. toEnglishString and toString both render the
 * rule's name.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * A bandwidth throttling rule was removed; the allocator adjusts its pools. Internal (silent and
 * not stored); sent by BandwidthThrottlingService through the alerter.
 */
@EventObject(uuid = "81CB7C41F6A746D0A4EFE71498A10D4E", id = "bandwidth.throttling.rule.removed", isTransient = true, isSilent = true)
public class BandwidthThrottlingRuleRemovedEvent implements BasicEvent {

    /**
     * Holds the reference as passed; the constructor neither checks nor copies it, so it may be
     * null.
     */
    private final BandwidthThrottlingRule bandwidthThrottlingRule;

    public BandwidthThrottlingRuleRemovedEvent(BandwidthThrottlingRule bandwidthThrottlingRule) {
        this.bandwidthThrottlingRule = bandwidthThrottlingRule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return bandwidthThrottlingRule;
    }

    @Override
    public String toEnglishString() {
        // A null rule yields text ending in "null" instead of a NullPointerException; a rule named
        // "Night" yields "Bandwidth throttling rule removed: Night".
        return "Bandwidth throttling rule removed: " + (bandwidthThrottlingRule == null ? null : bandwidthThrottlingRule.getName());
    }

    @Override
    public String toString() {
        return toEnglishString();
    }
}
