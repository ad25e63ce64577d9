/*
 * Holds the state of one bandwidth allocation request that several threads can read and write. The
 * uuid, priority and weight identify and rank the request. The outcome fields (amount allocated,
 * processed, skipped) and the rule and target it is tied to are volatile, so a write by one thread
 * is visible to readers without a lock. The uuid, priority and weight are not volatile, so changes
 * made through their setters have no such guarantee. setBandwidthAllocated alone is synchronized
 * on the instance, and a separate LOCK object is exposed for callers that need a wider critical
 * section.
 */
package com.company.product.services.bandwidth.core.dto;

import com.company.product.services.bandwidth.core.call.RequestPriority;
import com.company.product.services.bandwidth.core.call.RequestWeight;

import org.joda.time.DateTime;

public class BandwidthAllocationRequest {

    /**
     * Handed out by getLOCK for callers to synchronize on; it is a different monitor from the one
     * setBandwidthAllocated takes (this), so holding one does not exclude the other.
     */
    private final Object LOCK = new Object();
    
    private String requestUuid;
    private RequestPriority priority;
    private RequestWeight weight;
    /**
     * Stamped once from DateTime.now(), in the default time zone, and never changed afterwards.
     */
    private final DateTime created;
    
    /**
     * Null until an amount is set; reads need no lock because the field is volatile.
     */
    private volatile Long bandwidthAllocated;
    private volatile String targetVid;
    private volatile Long ruleIdentifier;
    private volatile boolean processed;
    private volatile boolean skipped;
    
    /**
     * A new request starts with processed and skipped false and bandwidthAllocated null.
     */
    public BandwidthAllocationRequest(final String targetVid, final Long ruleIdentifier, final String requestUuid, final RequestPriority priority, final RequestWeight weight) {
        this.targetVid = targetVid;
        this.ruleIdentifier = ruleIdentifier;
        this.requestUuid = requestUuid;
        this.priority = priority;
        this.weight = weight;
        this.created = DateTime.now();
    }
    
    public Long getBandwidthAllocated() {
        return bandwidthAllocated;
    }
    
    /**
     * Synchronizes on this instance, not on LOCK, and returns this so it can be chained like
     * setProcessed and setSkipped.
     */
    public synchronized BandwidthAllocationRequest setBandwidthAllocated(Long bandwidthAllocated) {
        this.bandwidthAllocated = bandwidthAllocated;
        return this;
    }
    
    public Object getLOCK() {
        return LOCK;
    }
    
    public Long getRuleIdentifier() {
        return ruleIdentifier;
    }
    
    public void setRuleIdentifier(Long ruleIdentifier) {
        this.ruleIdentifier = ruleIdentifier;
    }
    
    public String getTargetVid() {
        return targetVid;
    }
    
    public void setTargetVid(String targetVid) {
        this.targetVid = targetVid;
    }
    
    public boolean isProcessed() {
        return processed;
    }

    public BandwidthAllocationRequest setProcessed(boolean processed) {
        this.processed = processed;
        return this;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public BandwidthAllocationRequest setSkipped(boolean skipped) {
        this.skipped = skipped;
        return this;
    }
    
    public String getRequestUuid() {
        return requestUuid;
    }

    public void setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
    }

    public RequestPriority getPriority() {
        return priority;
    }

    public void setPriority(RequestPriority priority) {
        this.priority = priority;
    }

    public RequestWeight getWeight() {
        return weight;
    }

    public DateTime getCreated() {
        return created;
    }

    @Override
    public String toString() {
        // Reads the volatile fields one at a time, so a concurrent update can produce a mix of old
        // and new values in one string.
        return "BandwidthAllocationRequest{" +
                "requestUuid=" + requestUuid +
                ", targetVid=" + targetVid +
                ", ruleId=" + ruleIdentifier +
                ", processed=" + processed +
                ", skipped=" + skipped +
                ", weight=" + weight +
                ", priority=" + priority +
                ", bandwidthAllocated=" + bandwidthAllocated +
                ", created=" + created +
                '}';
    }
}
