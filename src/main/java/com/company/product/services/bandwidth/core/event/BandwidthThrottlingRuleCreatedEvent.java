/*
 * Carries a rule just created by BandwidthThrottlingService.save to listeners of the alerter's
 * event stream. The rule is set once in the constructor and only read back afterwards, and the
 * English text also serves as toString.
 */
package com.company.product.services.bandwidth.core.event;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * A bandwidth throttling rule was created; the allocator adjusts its pools. Internal (silent and
 * not stored); sent by BandwidthThrottlingService through the alerter.
 */
@EventObject(uuid = "C05E1E3F167A40FABCA02752A306FCA2", id = "bandwidth.throttling.rule.created", isTransient = true, isSilent = true)
public class BandwidthThrottlingRuleCreatedEvent implements BasicEvent {

    /**
     * The rule as returned by the save, with its generated id. This class does not reject a null
     * rule.
     */
    private final BandwidthThrottlingRule bandwidthThrottlingRule;

    public BandwidthThrottlingRuleCreatedEvent(BandwidthThrottlingRule bandwidthThrottlingRule) {
        this.bandwidthThrottlingRule = bandwidthThrottlingRule;
    }

    public BandwidthThrottlingRule getBandwidthThrottlingRule() {
        return bandwidthThrottlingRule;
    }

    @Override
    public String toEnglishString() {
        // A null rule gives the text "Bandwidth throttling rule created: null" rather than
        // throwing.
        return "Bandwidth throttling rule created: " + (bandwidthThrottlingRule == null ? null : bandwidthThrottlingRule.getName());
    }

    @Override
    public String toString() {
        return toEnglishString();
    }
}
