/*
 * Tracks one rule's bandwidth budget, where limit is the cap and available is the part not yet
 * given out, and both start out equal. Changing the limit moves available by the same amount, so
 * the allocated part (limit minus available) is kept. addAvailableBandwidth moves only available.
 * The allocations map is created empty and returned live, and this class never writes to it
 * itself.
 */
package com.company.product.services.bandwidth.core.dto;

import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RuleAllocationInfo {
    
    private volatile Long ruleIdentifier;
    private volatile String ruleName;
    private volatile Long available;
    private volatile Long limit;
    private volatile Schedule schedule;
    private volatile Set<String> targetVids;
    private volatile Boolean isGlobal;
    
    /**
     * A plain, unsynchronized HashMap that getAllocations returns directly, so every caller shares
     * and changes this same instance.
     */
    private final Map<String, Long> allocations;

    /**
     * limit must be non-null, because later arithmetic unboxes both limit and available, and a
     * null limit would throw NullPointerException on the first change.
     */
    public RuleAllocationInfo(final Long limit) {
        this.limit = limit;
        this.available = limit;
        this.allocations = new HashMap<String, Long>();
    }

    public Long getAvailableBandwidth() {
        return available;
    }

    public Long getBandwidthLimit() {
        return limit;
    }
    
    public Long getRuleIdentifier() {
        return ruleIdentifier;
    }

    public RuleAllocationInfo setRuleIdentifier(Long ruleIdentifier) {
        this.ruleIdentifier = ruleIdentifier;
        return this;
    }

    public String getRuleName() {
        return ruleName;
    }

    public RuleAllocationInfo setRuleName(String ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    public RuleAllocationInfo setSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public Set<String> getTargetVids() {
        return targetVids;
    }

    public RuleAllocationInfo setTargetVids(Set<String> targetVids) {
        this.targetVids = targetVids;
        return this;
    }

    /**
     * Returns the boxed Boolean, which stays null until setGlobal is called.
     */
    public Boolean isGlobal() {
        return isGlobal;
    }

    public RuleAllocationInfo setGlobal(Boolean isGlobal) {
        this.isGlobal = isGlobal;
        return this;
    }
    
    public Map<String, Long> getAllocations() {
        return allocations;
    }

    /**
     * No schedule means the rule always counts as active; otherwise ScheduleUtils decides from the
     * schedule.
     */
    public boolean isActiveOrOnSchedule() {
        return this.schedule == null || ScheduleUtils.isOnSchedule(this.schedule);
    }

    /**
     * Sets an absolute limit by adding the difference: with limit 100 and available 40, a new
     * limit of 150 gives a delta of 50, which makes limit 150 and available 90, so 60 stays
     * allocated.
     */
    public void setBandwidthLimit(final long bandwidth) {
        this.addBandwidthLimit(bandwidth - this.limit);
    }
    
    /**
     * Each update reads and then writes a volatile field, which is not atomic. Nothing clamps the
     * result, so a negative value can push available below zero.
     */
    public void addBandwidthLimit(final long bandwidth) {
        this.limit = this.limit + bandwidth;
        this.available = this.available + bandwidth;
    }
    
    /**
     * Changes only available, so the allocated amount (limit minus available) moves the opposite
     * way.
     */
    public void addAvailableBandwidth(final long bandwidth) {
        this.available = this.available + bandwidth;
    }

    @Override
    public String toString() {
        return "RuleAllocationInfo{" +
                "ruleIdentifier=" + ruleIdentifier +
                ", ruleName=" + ruleName +
                ", available=" + available +
                ", limit=" + limit +
                ", schedule=" + schedule +
                ", isGlobal=" + isGlobal +
                ", targetVids=" + targetVids +
                ", allocations=" + allocations +
                '}';
    }
}
