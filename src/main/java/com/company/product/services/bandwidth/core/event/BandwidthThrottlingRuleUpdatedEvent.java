/*
 * Carries the throttling rule that was updated as a silent, transient event. The constructor
 * stores the rule and listeners read it through the getter. Both text methods show the rule's
 * name.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * A bandwidth throttling rule was updated; the allocator adjusts its pools. Internal (silent and
 * not stored); sent by BandwidthThrottlingService through the alerter.
 */
@EventObject(uuid = "3603F379B747426E9DBC7657685DEA29", id = "bandwidth.throttling.rule.updated", isTransient = true, isSilent = true)
public class BandwidthThrottlingRuleUpdatedEvent implements BasicEvent {

    /**
     * Stored as passed, without a check or copy; may be null.
     */
    private final BandwidthThrottlingRule bandwidthThrottlingRule;

    public BandwidthThrottlingRuleUpdatedEvent(BandwidthThrottlingRule bandwidthThrottlingRule) {
        this.bandwidthThrottlingRule = bandwidthThrottlingRule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return bandwidthThrottlingRule;
    }

    @Override
    public String toEnglishString() {
        // A null rule yields "Bandwidth throttling rule updated: null" rather than throwing;
        // otherwise the text ends in the rule's name.
        return "Bandwidth throttling rule updated: " + (bandwidthThrottlingRule == null ? null : bandwidthThrottlingRule.getName());
    }

    @Override
    public String toString() {
        return toEnglishString();
    }
}
